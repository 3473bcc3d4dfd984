/*
 * Holds one row of the profile table in boxed fields and moves it to and from a JDBC connection.
 * fetchByPk runs a SELECT by key and hands the row to fillFromResultSet, insert and post bind
 * every field into an INSERT or an UPDATE, and delete removes a row by key. The fields are shared
 * state: setters change only memory and raise dirty, and nothing reaches the database until insert
 * or post runs. post matches rows only on org_m_profileid, so it has to follow a fetch, an insert
 * or an earlier post. An instance built without a connection gets false back from fetchByPk,
 * insert, post and delete.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Each instance keeps its own cached SQL text and its own flags, and the constructors are the only
 * code here that assign dbConn, so one instance stays tied to one connection.
 */
public class DaoProfile {
   /**
    * Raised by every setter. Lowered by setClean, by a successful insert or post, and by fetchByPk
    * whether it succeeds or throws. None of the database methods read it, so it only tells callers
    * whether values changed in memory.
    */
   protected boolean dirty;
   /**
    * Set true when fetchByPk, insert or post completes, including a fetchByPk that found no row.
    * Set false by delete and by a fetchByPk that throws. Nothing in this class reads it except
    * isValid.
    */
   protected boolean valid;
   /**
    * Fixed by the constructor and true only for the no-argument one. When true, fetchByPk, insert,
    * post and delete return false before they look at dbConn.
    */
   protected boolean readOnly;
   /**
    * Each of the four SQL fields is null until the method that runs it builds the text, and is
    * then reused for the life of the instance. Changing the text inside a method therefore has no
    * effect on an instance that has already run that method once.
    */
   protected java.lang.String selectSQLString = null;
   protected java.lang.String insertSQLString = null;
   protected java.lang.String updateSQLString = null;
   protected java.lang.String deleteSQLString = null;
   protected Connection dbConnection = null;

   /**
    * The primary key sent by insert and written by the SET clause of post. A null is bound as SQL
    * NULL, and a fetched row never leaves it null, because getInt gives 0 for a NULL column.
    */
   protected java.lang.Integer m_profileid;
   /**
    * The key this row had when it was last loaded, inserted or posted. post matches on this value
    * rather than on m_profileid, so changing m_profileid and posting moves the row to the new key.
    * delete matches on it too, and on m_profileid only while it is null.
    */
   protected java.lang.Integer org_m_profileid;
   /**
    * Declared in the opposite order to the SQL column lists, where createdOn is parameter 2 and
    * lastmodified is parameter 3. Nothing in this class fills either timestamp, so they are only
    * as current as the caller makes them.
    */
   protected java.sql.Timestamp m_lastmodified;
   protected java.sql.Timestamp m_createdOn;
   /**
    * The Integer settings are null only until they are set or loaded. fillFromResultSet turns an
    * SQL NULL into 0 through getInt, while insert and post send a null field as SQL NULL.
    */
   protected java.lang.Integer m_contentweight;
   protected java.lang.Integer m_domainweight;
   protected java.lang.Integer m_ipweight;
   protected java.lang.Integer m_scorethreshold;
   protected java.lang.Integer m_possiblethreshold;
   protected java.lang.Integer m_profileVersion;
   /**
    * Text settings are bound with setString, or as a Types.CHAR null. Unlike the numeric fields,
    * fillFromResultSet keeps an SQL NULL as null here.
    */
   protected java.lang.String  m_bypassAuthenticatedUsers;
   protected java.lang.String  m_bypassSenderFilterIfMatchesReceipient;
   protected java.lang.Integer m_deletionThreshold;
   protected java.lang.Integer m_userBuddyEnemyScore;
   protected java.lang.String m_userBuddyEnemyListEnabled;
   /**
    * The bayesian fields are parameters 15 through 25 in both insert and post, in the order they
    * are declared here.
    */
   protected java.lang.String  m_bayesianAutoShrinkEnabled;
   protected java.lang.Integer m_bayesianAutoShrinkOccurrenceCount;
   protected java.lang.Integer m_bayesianAutoShrinkWordCount;
   protected java.lang.Integer m_bayesianInterestedWord;
   protected java.lang.Integer m_bayesianLearningCurve;
   protected java.lang.Integer m_bayesianGraduationCurve;
   protected java.lang.Integer m_bayesianMaxRepeat;
   protected java.lang.Integer m_bayesianMaxStringLength;
   protected java.lang.Integer m_bayesianMinStringLength;
   protected java.lang.Integer m_bayesianScore;
   protected java.lang.Integer m_bayesianStatus;
   /**
    * The only floating-point field. It is bound with setDouble or as a Types.DOUBLE null, and an
    * SQL NULL reads back as 0.0.
    */
   protected java.lang.Double m_maxEmailSize;
   protected java.lang.Integer m_maxEmailSizeAction;
   /**
    * whiteBlackListScore, autoLearnSender and bypassThreashold are parameters 28, 29 and 30 in
    * insert and post.
    */
   protected java.lang.Integer m_whiteBlackListScore;
   protected java.lang.String  m_autoLearnSender;
   protected java.lang.Integer m_bypassThreashold;
      
   /**
    * The spf fields are parameters 31 through 39, the last columns of every statement. post puts
    * its WHERE key after them as parameter 40.
    */
   protected java.lang.String  m_spfEnabled;
   protected java.lang.Integer m_spfErrorScore;
   protected java.lang.Integer m_spfFailScore;
   protected java.lang.Integer m_spfNeutralScore;
   protected java.lang.Integer m_spfNoneScore;
   protected java.lang.Integer m_spfPassScore;
   protected java.lang.Integer m_spfSoftfailScore;
   protected java.lang.Integer m_spfTrustedPassScore;
   protected java.lang.Integer m_spfUnknownScore;

   /**
    * The connection every database method prepares its statements on. Nothing here closes it or
    * commits on it, so the caller owns its lifetime, and the connection's own settings decide
    * whether writes are committed.
    */
   protected Connection dbConn;
   /**
    * A connected instance starts neither valid nor dirty and holds no row until fetchByPk,
    * fillFromResultSet or the setters fill it. Passing null leaves readOnly false, but each
    * database method then returns false at its dbConn check.
    */
   public DaoProfile(Connection dbConnection) {
      this.dbConn = dbConnection;
      readOnly = false;
      dirty = false;
      valid = false;
   }
   /**
    * Builds a detached instance. With readOnly true and no connection, it can only carry values
    * through the getters, the setters and fillFromResultSet.
    */
   public DaoProfile() {
      this.dbConn = null;
      readOnly = true;
      dirty = false;
      valid = false;
   }
   /**
    * Stays true after any setter until setClean, a successful insert or post, or any call of
    * fetchByPk. delete leaves it as it was.
    */
   public boolean isDirty() {
      return dirty;
   }
   /**
   * Is the object valid
   * @return boolean
   */
   public boolean isValid() {
      return valid;
   }
   /**
    * Returns the key held in memory. After setM_profileid this can differ from the key the stored
    * row still has, which post and delete keep in org_m_profileid.
    */
   public java.lang.Integer getM_profileid() {
      return m_profileid;
   }
   /**
    * The getters return the field itself with no copy. Changing a returned Timestamp changes this
    * row in place without raising dirty, and the next insert or post writes that change.
    */
   public java.sql.Timestamp getM_createdOn() {
      return m_createdOn;
   }
   
   public java.sql.Timestamp getM_lastmodified() {
      return m_lastmodified;
   }
   public java.lang.Integer getM_contentweight() {
      return m_contentweight;
   }
   public java.lang.Integer getM_domainweight() {
      return m_domainweight;
   }
   public java.lang.Integer getM_ipweight() {
      return m_ipweight;
   }
   public java.lang.Integer getM_scorethreshold() {
      return m_scorethreshold;
   }
   public java.lang.Integer getM_possiblethreshold() {
      return m_possiblethreshold;
   }
   public java.lang.Integer getM_profileVersion() {
      return m_profileVersion;
   }

    public java.lang.String getM_bypassAuthenticatedUsers() {

       return m_bypassAuthenticatedUsers;
    }
    
     public java.lang.String getM_bypassSenderFilterIfMatchesReceipient() {

        return m_bypassSenderFilterIfMatchesReceipient;
     }

      public java.lang.Integer getM_deletionThreshold() {

         return m_deletionThreshold;
      }
       public java.lang.Integer getM_userBuddyEnemyScore() {

          return m_userBuddyEnemyScore;
       }

       public java.lang.String getM_userBuddyEnemyListEnabled() {

          return m_userBuddyEnemyListEnabled;
       }       
        public java.lang.String getM_bayesianAutoShrinkEnabled() {

           return m_bayesianAutoShrinkEnabled;
        }

         public java.lang.Integer getM_bayesianAutoShrinkOccurrenceCount() {

            return m_bayesianAutoShrinkOccurrenceCount;
         }

          public java.lang.Integer getM_bayesianAutoShrinkWordCount() {

             return m_bayesianAutoShrinkWordCount;
          }

           public java.lang.Integer getM_bayesianInterestedWord() {

              return m_bayesianInterestedWord;
           }

            public java.lang.Integer getM_bayesianLearningCurve() {

               return m_bayesianLearningCurve;
            }

             public java.lang.Integer getM_bayesianGraduationCurve() {

                return m_bayesianGraduationCurve;
             }

              public java.lang.Integer getM_bayesianMaxRepeat() {

                 return m_bayesianMaxRepeat;
              }

               public java.lang.Integer getM_bayesianMaxStringLength() {

                  return m_bayesianMaxStringLength;
               }

                public java.lang.Integer getM_bayesianMinStringLength() {

                   return m_bayesianMinStringLength;
                }

                 public java.lang.Integer getM_bayesianScore() {

                    return m_bayesianScore;
                 }

                  public java.lang.Integer getM_bayesianStatus() {

                     return m_bayesianStatus;
                  }

                   public java.lang.Double getM_maxEmailSize() {

                      return m_maxEmailSize;
                   }

                    public java.lang.Integer getM_maxEmailSizeAction() {

                       return m_maxEmailSizeAction;
                    }

                     public java.lang.Integer getM_whiteBlackListScore() {

                        return m_whiteBlackListScore;
                     }

                      public java.lang.String getM_autoLearnSender() {

                         return m_autoLearnSender;
                      }

                      public java.lang.Integer getM_bypassThreashold() {

                          return m_bypassThreashold;
                       }
                      
                      
      public java.lang.String  getM_spfEnabled() {

          return m_spfEnabled;
       }
      public java.lang.Integer getM_spfErrorScore() {

         return m_spfErrorScore;
      }
      public java.lang.Integer getM_spfFailScore() {

         return m_spfFailScore;
      }
      public java.lang.Integer getM_spfNeutralScore() {

         return m_spfNeutralScore;
      }
      public java.lang.Integer getM_spfNoneScore() {

         return m_spfNoneScore;
      }
      public java.lang.Integer getM_spfPassScore() {

         return m_spfPassScore;
      }
      public java.lang.Integer getM_spfSoftfailScore() {

         return m_spfSoftfailScore;
      }
      public java.lang.Integer getM_spfTrustedPassScore() {

         return m_spfTrustedPassScore;
      }
       public java.lang.Integer getM_spfUnknownScore() {

         return m_spfUnknownScore;
      }
      
                      
   /**
    * Lowers dirty without writing anything. Pending setter changes stay in memory and still go out
    * on the next insert or post, but isDirty no longer reports them. valid and org_m_profileid are
    * untouched.
    */
   public void setClean() {
      dirty = false;
   }
   /**
    * Before the first insert, this value alone decides the key the new row gets and the key delete
    * falls back to. A successful insert then copies it into org_m_profileid.
    */
   public void setM_profileid(java.lang.Integer newValue) {
      m_profileid = newValue;
      dirty = true;
   }
   /**
    * Setters store the value exactly as given, null included, with no range or format check. A
    * null reaches the database as SQL NULL on the next insert or post.
    */
   public void setM_createdOn(java.sql.Timestamp newValue) {
      m_createdOn = newValue;
      dirty = true;
   }
   public void setM_lastmodified(java.sql.Timestamp newValue) {
      m_lastmodified = newValue;
      dirty = true;
   }
   public void setM_contentweight(java.lang.Integer newValue) {
      m_contentweight = newValue;
      dirty = true;
   }
   public void setM_domainweight(java.lang.Integer newValue) {
      m_domainweight = newValue;
      dirty = true;
   }
   public void setM_ipweight(java.lang.Integer newValue) {
      m_ipweight = newValue;
      dirty = true;
   }
   public void setM_scorethreshold(java.lang.Integer newValue) {
      m_scorethreshold = newValue;
      dirty = true;
   }
   public void setM_possiblethreshold(java.lang.Integer newValue) {
      m_possiblethreshold = newValue;
      dirty = true;
   }
   public void setM_profileVersion(java.lang.Integer newValue) {
      m_profileVersion = newValue;
      dirty = true;
   }

   /**
    * Like every setter, this marks the whole row dirty rather than one column. post writes all
    * columns in any case.
    */
   public void setM_bypassAuthenticatedUsers(java.lang.String newValue) {
              m_bypassAuthenticatedUsers = newValue;
              dirty = true;
   }

    public void setM_bypassSenderFilterIfMatchesReceipient(java.lang.String newValue) {
               m_bypassSenderFilterIfMatchesReceipient = newValue;
               dirty = true;
    }

     public void setM_deletionThreshold(java.lang.Integer newValue) {
                m_deletionThreshold = newValue;
                dirty = true;
     }

      public void setM_userBuddyEnemyScore(java.lang.Integer newValue) {
                 m_userBuddyEnemyScore = newValue;
                 dirty = true;
      }

      
      public void setM_userBuddyEnemyListEnabled(java.lang.String newValue) {
              m_userBuddyEnemyListEnabled = newValue;
              dirty = true;
   }
 
      
       public void setM_bayesianAutoShrinkEnabled(java.lang.String newValue) {
                  m_bayesianAutoShrinkEnabled = newValue;
                  dirty = true;
       }

        public void setM_bayesianAutoShrinkOccurrenceCount(java.lang.Integer newValue) {
                   m_bayesianAutoShrinkOccurrenceCount = newValue;
                   dirty = true;
        }

         public void setM_bayesianAutoShrinkWordCount(java.lang.Integer newValue) {
                    m_bayesianAutoShrinkWordCount = newValue;
                    dirty = true;
         }

          public void setM_bayesianInterestedWord(java.lang.Integer newValue) {
                     m_bayesianInterestedWord = newValue;
                     dirty = true;
          }

           public void setM_bayesianLearningCurve(java.lang.Integer newValue) {
                      m_bayesianLearningCurve = newValue;
                      dirty = true;
           }

            public void setM_bayesianGraduationCurve(java.lang.Integer newValue) {
                       m_bayesianGraduationCurve = newValue;
                       dirty = true;
            }

             public void setM_bayesianMaxRepeat(java.lang.Integer newValue) {
                        m_bayesianMaxRepeat = newValue;
                        dirty = true;
             }

              public void setM_bayesianMaxStringLength(java.lang.Integer newValue) {
                         m_bayesianMaxStringLength = newValue;
                         dirty = true;
              }

               public void setM_bayesianMinStringLength(java.lang.Integer newValue) {
                          m_bayesianMinStringLength = newValue;
                          dirty = true;
               }

                public void setM_bayesianScore(java.lang.Integer newValue) {
                           m_bayesianScore = newValue;
                           dirty = true;
                }

                 public void setM_bayesianStatus(java.lang.Integer newValue) {
                            m_bayesianStatus = newValue;
                            dirty = true;
                 }

                  public void setM_maxEmailSize(java.lang.Double newValue) {
                             m_maxEmailSize = newValue;
                             dirty = true;
                  }

                   public void setM_maxEmailSizeAction(java.lang.Integer newValue) {
                              m_maxEmailSizeAction = newValue;
                              dirty = true;
                   }

                    public void setM_whiteBlackListScore(java.lang.Integer newValue) {
                               m_whiteBlackListScore = newValue;
                               dirty = true;
                    }

                     public void setM_autoLearnSender(java.lang.String newValue) {
                                m_autoLearnSender = newValue;
                                dirty = true;
                     }

                     public void setM_bypassThreashold(java.lang.Integer newValue) {
                         m_bypassThreashold = newValue;
                         dirty = true;
                  }
                     
   /**
    * The text is stored untouched. insert and post bind it as a string without checking it against
    * any expected flag value.
    */
   public void setM_spfEnabled(java.lang.String newValue) {
                    m_spfEnabled = newValue;
                    dirty = true;
               }
      public void setM_spfErrorScore(java.lang.Integer newValue) {
                    m_spfErrorScore = newValue;
                    dirty = true;
               }
      public void setM_spfFailScore(java.lang.Integer newValue) {
                    m_spfFailScore = newValue;
                    dirty = true;
               }
      public void setM_spfNeutralScore(java.lang.Integer newValue) {
                    m_spfNeutralScore = newValue;
                    dirty = true;
               }
      public void setM_spfNoneScore(java.lang.Integer newValue) {
                    m_spfNoneScore = newValue;
                    dirty = true;
               }
      public void setM_spfPassScore(java.lang.Integer newValue) {
                   m_spfPassScore = newValue;
                   dirty = true;
              }
      public void setM_spfSoftfailScore(java.lang.Integer newValue) {
                    m_spfSoftfailScore = newValue;
                    dirty = true;
               }
      public void setM_spfTrustedPassScore(java.lang.Integer newValue) {
                 m_spfTrustedPassScore = newValue;
                 dirty = true;
            }
      public void setM_spfUnknownScore(java.lang.Integer newValue) {
                  m_spfUnknownScore = newValue;
                  dirty = true;
               }
      
   /**
    * Deletes the row whose key is org_m_profileid, or m_profileid while that is null. Returns
    * false only for a read-only instance or a missing connection. A failed statement throws the
    * SQLException unchecked.
    */
   public boolean delete() {

      // A detached instance deletes nothing and reports it through the false return rather than an
      // exception.
      if (readOnly)
         return false;

      PreparedStatement thePreparedStatement = null;
      // Check Connection
      if (dbConn == null)
         return false;
      // Built once per instance and cached in deleteSQLString, like the other statements.
      if (deleteSQLString == null) {
         StringBuffer deleteString = new StringBuffer(512);
         deleteString.append("DELETE from profile ");
         deleteString.append(" where  profileid = ?  ");
         deleteSQLString = deleteString.toString();
      }
      try {
         thePreparedStatement = dbConn.prepareStatement(deleteSQLString);
         // A row that was read or saved is deleted by the key it was read or saved under, as update
         // does; a row built with the setters alone, by the key it holds.
         java.lang.Integer profileid = org_m_profileid != null ? org_m_profileid : m_profileid;
         // When both keys are null, the parameter is bound as SQL NULL. profileid = NULL is never
         // true in SQL, so no row is removed and the method still returns true.
         if (profileid == null)
            thePreparedStatement.setNull(1, Types.INTEGER);
         else
            thePreparedStatement.setInt(1, profileid.intValue());
         // The row count returned by executeUpdate is not kept, so true does not show that a
         // matching row existed.
         thePreparedStatement.executeUpdate();
         // The statement is closed here and again in finally. JDBC defines close on a closed
         // statement as having no effect, and the finally close is what releases the statement
         // when executeUpdate throws.
         thePreparedStatement.close();
         // Only valid changes after deleting. The fields, dirty and org_m_profileid keep their
         // values, so a later insert on the same instance writes the row back under the same key.
         valid = false;
      } catch (SQLException e) {
         // rethrow never returns. Putting throw in front of it lets the compiler treat the catch
         // as ending here, while the original SQLException propagates as an undeclared exception.
         throw rethrow(e);
      } finally {
         try {
            if (thePreparedStatement != null)
               thePreparedStatement.close();
         } catch (SQLException s_e) {
         }
      }
      return true;
   }
   /**
    * Loads the row whose key equals id_profileid into this instance and returns whether one was
    * found. Unlike the other database methods, it declares SQLException and passes it on
    * unchanged.
    */
   public boolean fetchByPk(java.lang.Integer id_profileid) throws SQLException {

      // Returns false both for a detached instance and for a key with no row, so the result alone
      // cannot tell these cases apart.
      if (readOnly)
         return false;
      PreparedStatement thePreparedStatement = null;
      ResultSet theResultSet = null;
      boolean found = false;
      // Check Connection
      if (dbConn == null)
         return found;
      // The SELECT must name every column that fillFromResultSet reads by label. If a column is
      // dropped from this list, the lookup by that label fails inside fillFromResultSet.
      if (selectSQLString == null) {
         StringBuffer selectString = new StringBuffer(512);
         selectString
               .append("Select profileid, createdOn, lastmodified, contentweight, domainweight, ipweight, scorethreshold, possiblethreshold, profileVersion, bypassAuthenticatedUsers, bypassSenderFilterIfMatchesReceipient, deletionThreshold, userBuddyEnemyScore, userBuddyEnemyListEnabled, bayesianAutoShrinkEnabled, bayesianAutoShrinkOccurrenceCount, bayesianAutoShrinkWordCount, bayesianInterestedWord, bayesianLearningCurve, bayesianGraduationCurve, bayesianMaxRepeat, bayesianMaxStringLength, bayesianMinStringLength, bayesianScore, bayesianStatus, maxEmailSize, maxEmailSizeAction, whiteBlackListScore, autoLearnSender, bypassThreashold, spfEnabled, spfErrorScore, spfFailScore, spfNeutralScore, spfNoneScore, spfPassScore, spfSoftfailScore, spfTrustedPassScore, spfUnknownScore");
         selectString.append(" from profile");
         selectString.append(" where  profileid = ? ");
         selectSQLString = selectString.toString();
      }
      try {
         thePreparedStatement = dbConn.prepareStatement(selectSQLString);
         // A null id is bound as SQL NULL, which matches no row. fetchByPk(null) therefore returns
         // false after marking the instance valid and clean.
         if (id_profileid == null)
            thePreparedStatement.setNull(1, Types.INTEGER);
         else
            thePreparedStatement.setInt(1, id_profileid.intValue());
         theResultSet = thePreparedStatement.executeQuery();
         // Only the first returned row is copied in, and any further rows are ignored.
         if (theResultSet.next()) {
            fillFromResultSet(theResultSet);
            found = true;
         }
      } catch (SQLException e) {
         // The flags are reset before the exception leaves. Fields that fillFromResultSet had
         // already assigned before failing keep their new values, because its SQLException, thrown
         // undeclared, is caught here too.
         valid = false;
         dirty = false;
         throw e;
      } finally {
         try {
            // Closes the result set before its statement. Close errors are swallowed so they
            // cannot replace the outcome of the query.
            if (theResultSet != null)
               theResultSet.close();
            if (thePreparedStatement != null)
               thePreparedStatement.close();
         } catch (SQLException s_e) {
         }
      }
      // Reached whether or not a row was found, so a caller must read the return value rather than
      // isValid to learn which happened. When nothing matched, the fields keep whatever they held
      // before.
      valid = true;
      dirty = false;
      return (found);
   }
   /**
    * Copies the current row of theResultSet into every field by column label, and records
    * profileid as the saved key so that later post and delete calls target this row. It does not
    * move the cursor and leaves dirty and valid as they were. A caller iterating its own result
    * set must therefore call next first and manage the flags itself.
    */
   public void fillFromResultSet(ResultSet theResultSet) {
      try {
         // getInt returns 0 for an SQL NULL, so a NULL profileid becomes key 0 both here and in
         // org_m_profileid. Every Integer column below behaves the same way.
         m_profileid = new java.lang.Integer(theResultSet.getInt("profileid"));
         // Loading replaces the saved key, so from now on post and delete match the row just read
         // rather than any key set earlier.
         org_m_profileid = m_profileid;
         // Timestamps and strings come back as null for an SQL NULL, unlike the numeric columns.
         m_createdOn = theResultSet.getTimestamp("createdOn");
         m_lastmodified = theResultSet.getTimestamp("lastmodified");
         m_contentweight = new java.lang.Integer(theResultSet
               .getInt("contentweight"));
         m_domainweight = new java.lang.Integer(theResultSet
               .getInt("domainweight"));
         m_ipweight = new java.lang.Integer(theResultSet.getInt("ipweight"));
         m_scorethreshold = new java.lang.Integer(theResultSet
               .getInt("scorethreshold"));
         m_possiblethreshold = new java.lang.Integer(theResultSet
               .getInt("possiblethreshold"));
         m_profileVersion = new java.lang.Integer(theResultSet
               .getInt("profileVersion"));

         m_bypassAuthenticatedUsers = theResultSet.getString("bypassAuthenticatedUsers");
         
         m_bypassSenderFilterIfMatchesReceipient = theResultSet.getString("bypassSenderFilterIfMatchesReceipient");

         m_deletionThreshold = new java.lang.Integer(theResultSet.getInt("deletionThreshold"));
         
         m_userBuddyEnemyScore = new java.lang.Integer(theResultSet.getInt("userBuddyEnemyScore"));
         
         m_userBuddyEnemyListEnabled = theResultSet.getString("userBuddyEnemyListEnabled");
         
         
         m_bayesianAutoShrinkEnabled =  theResultSet.getString("bayesianAutoShrinkEnabled");
         
         m_bayesianAutoShrinkOccurrenceCount =  new java.lang.Integer(theResultSet.getInt("bayesianAutoShrinkOccurrenceCount"));
         m_bayesianAutoShrinkWordCount =  new java.lang.Integer(theResultSet.getInt("bayesianAutoShrinkWordCount"));
         m_bayesianInterestedWord =  new java.lang.Integer(theResultSet.getInt("bayesianInterestedWord"));
         m_bayesianLearningCurve =  new java.lang.Integer(theResultSet.getInt("bayesianLearningCurve"));
         m_bayesianGraduationCurve =  new java.lang.Integer(theResultSet.getInt("bayesianGraduationCurve"));
         m_bayesianMaxRepeat =  new java.lang.Integer(theResultSet.getInt("bayesianMaxRepeat"));
         m_bayesianMaxStringLength =  new java.lang.Integer(theResultSet.getInt("bayesianMaxStringLength"));
         m_bayesianMinStringLength =  new java.lang.Integer(theResultSet.getInt("bayesianMinStringLength"));
         m_bayesianScore =  new java.lang.Integer(theResultSet.getInt("bayesianScore"));
         m_bayesianStatus =  new java.lang.Integer(theResultSet.getInt("bayesianStatus"));

         // getDouble likewise maps an SQL NULL to 0.0, so the Double field is never null after a
         // load.
         m_maxEmailSize =  new java.lang.Double(theResultSet.getDouble("maxEmailSize"));
         m_maxEmailSizeAction =  new java.lang.Integer(theResultSet.getInt("maxEmailSizeAction"));
         m_whiteBlackListScore =  new java.lang.Integer(theResultSet.getInt("whiteBlackListScore"));
         m_autoLearnSender = theResultSet.getString("autoLearnSender");
         
         m_bypassThreashold = new java.lang.Integer(theResultSet.getInt("bypassThreashold"));
         
         m_spfEnabled = theResultSet.getString("spfEnabled");
         m_spfErrorScore = new java.lang.Integer(theResultSet.getInt("spfErrorScore"));
         m_spfFailScore = new java.lang.Integer(theResultSet.getInt("spfFailScore"));
         m_spfNeutralScore = new java.lang.Integer(theResultSet.getInt("spfNeutralScore"));
         m_spfNoneScore = new java.lang.Integer(theResultSet.getInt("spfNoneScore"));
         m_spfPassScore = new java.lang.Integer(theResultSet.getInt("spfPassScore"));
         m_spfSoftfailScore = new java.lang.Integer(theResultSet.getInt("spfSoftfailScore"));
         m_spfTrustedPassScore = new java.lang.Integer(theResultSet.getInt("spfTrustedPassScore"));
         m_spfUnknownScore = new java.lang.Integer(theResultSet.getInt("spfUnknownScore"));         
      } catch (SQLException e) {
         // A missing column label or a closed result set surfaces as an SQLException thrown
         // through rethrow. Fields assigned before the failing column keep their new values.
         throw rethrow(e);
      }
   }
   /**
    * Writes every field as a new row, then marks the instance valid and clean and takes
    * m_profileid as the saved key. For a detached instance or a null connection it returns false
    * without contacting the database. Otherwise it either returns true or throws the SQLException
    * undeclared.
    */
   public boolean insert() {

      if (readOnly)
         return false;

      PreparedStatement thePreparedStatement = null;
      // Check Connection
      if (dbConn == null)
         return false;
      try {
         // The column list and the placeholders must stay in the same order and count, 39 each,
         // matching the bind indexes below and those in post. Adding a column means changing both
         // SQL strings, both binding blocks, the SELECT list and fillFromResultSet.
         if (insertSQLString == null) {
            StringBuffer insertString = new StringBuffer(512);
            insertString.append("INSERT INTO profile ");
            insertString
                  .append(" (profileid, createdOn, lastmodified, contentweight, domainweight, ipweight, scorethreshold, possiblethreshold, profileVersion, bypassAuthenticatedUsers, bypassSenderFilterIfMatchesReceipient, deletionThreshold, userBuddyEnemyScore, userBuddyEnemyListEnabled, bayesianAutoShrinkEnabled, bayesianAutoShrinkOccurrenceCount, bayesianAutoShrinkWordCount, bayesianInterestedWord, bayesianLearningCurve, bayesianGraduationCurve, bayesianMaxRepeat, bayesianMaxStringLength, bayesianMinStringLength, bayesianScore, bayesianStatus, maxEmailSize, maxEmailSizeAction, whiteBlackListScore, autoLearnSender, bypassThreashold, spfEnabled, spfErrorScore, spfFailScore, spfNeutralScore, spfNoneScore, spfPassScore, spfSoftfailScore, spfTrustedPassScore, spfUnknownScore) ");
            insertString
                  .append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            insertSQLString = insertString.toString();
         }
         thePreparedStatement =    dbConn.prepareStatement(insertSQLString);

         // Each field is bound at its column's position. A null goes in through setNull with the
         // column's JDBC type, because setInt and setDouble take primitives and cannot carry a
         // null.
         if (m_profileid == null)
            thePreparedStatement.setNull(1, Types.INTEGER);
         else
            thePreparedStatement.setInt(1, m_profileid.intValue());
         if (m_createdOn == null)
            thePreparedStatement.setNull(2, Types.TIMESTAMP);
         else
            thePreparedStatement.setTimestamp(2, m_createdOn);
         if (m_lastmodified == null)
            thePreparedStatement.setNull(3, Types.TIMESTAMP);
         else
            thePreparedStatement.setTimestamp(3, m_lastmodified);
         if (m_contentweight == null)
            thePreparedStatement.setNull(4, Types.INTEGER);
         else
            thePreparedStatement.setInt(4, m_contentweight.intValue());
         if (m_domainweight == null)
            thePreparedStatement.setNull(5, Types.INTEGER);
         else
            thePreparedStatement.setInt(5, m_domainweight.intValue());
         if (m_ipweight == null)
            thePreparedStatement.setNull(6, Types.INTEGER);
         else
            thePreparedStatement.setInt(6, m_ipweight.intValue());
         if (m_scorethreshold == null)
            thePreparedStatement.setNull(7, Types.INTEGER);
         else
            thePreparedStatement.setInt(7, m_scorethreshold.intValue());
         if (m_possiblethreshold == null)
            thePreparedStatement.setNull(8, Types.INTEGER);
         else
            thePreparedStatement.setInt(8, m_possiblethreshold.intValue());
         if (m_profileVersion == null)
            thePreparedStatement.setNull(9, Types.INTEGER);
         else
            thePreparedStatement.setInt(9, m_profileVersion.intValue());
         // String fields use Types.CHAR for their nulls and setString otherwise.
         if (m_bypassAuthenticatedUsers == null)
            thePreparedStatement.setNull(10, Types.CHAR);
         else
            thePreparedStatement.setString(10, m_bypassAuthenticatedUsers);

         if (m_bypassSenderFilterIfMatchesReceipient == null)
            thePreparedStatement.setNull(11, Types.CHAR);
         else
            thePreparedStatement.setString(11, m_bypassSenderFilterIfMatchesReceipient);
         
         if (m_deletionThreshold == null)
            thePreparedStatement.setNull(12, Types.INTEGER);
         else
            thePreparedStatement.setInt(12, m_deletionThreshold.intValue());           
         
         if (m_userBuddyEnemyScore == null)
            thePreparedStatement.setNull(13, Types.INTEGER);
         else
            thePreparedStatement.setInt(13, m_userBuddyEnemyScore.intValue());    
         
         if (m_userBuddyEnemyListEnabled == null)
            thePreparedStatement.setNull(14, Types.CHAR);
         else
            thePreparedStatement.setString(14, m_userBuddyEnemyListEnabled);
         
         if (m_bayesianAutoShrinkEnabled == null)
            thePreparedStatement.setNull(15, Types.CHAR);
         else
            thePreparedStatement.setString(15, m_bayesianAutoShrinkEnabled);

         if (m_bayesianAutoShrinkOccurrenceCount == null)
            thePreparedStatement.setNull(16, Types.INTEGER);
         else
            thePreparedStatement.setInt(16, m_bayesianAutoShrinkOccurrenceCount.intValue());    

         if (m_bayesianAutoShrinkWordCount == null)
            thePreparedStatement.setNull(17, Types.INTEGER);
         else
            thePreparedStatement.setInt(17, m_bayesianAutoShrinkWordCount.intValue());    

         if (m_bayesianInterestedWord == null)
            thePreparedStatement.setNull(18, Types.INTEGER);
         else
            thePreparedStatement.setInt(18, m_bayesianInterestedWord.intValue());    
 
         if (m_bayesianLearningCurve == null)
            thePreparedStatement.setNull(19, Types.INTEGER);
         else
            thePreparedStatement.setInt(19, m_bayesianLearningCurve.intValue());    

         if (m_bayesianGraduationCurve == null)
            thePreparedStatement.setNull(20, Types.INTEGER);
         else
            thePreparedStatement.setInt(20, m_bayesianGraduationCurve.intValue());    

         if (m_bayesianMaxRepeat == null)
            thePreparedStatement.setNull(21, Types.INTEGER);
         else
            thePreparedStatement.setInt(21, m_bayesianMaxRepeat.intValue());    

         if (m_bayesianMaxStringLength == null)
            thePreparedStatement.setNull(22, Types.INTEGER);
         else
            thePreparedStatement.setInt(22, m_bayesianMaxStringLength.intValue());    

         if (m_bayesianMinStringLength == null)
            thePreparedStatement.setNull(23, Types.INTEGER);
         else
            thePreparedStatement.setInt(23, m_bayesianMinStringLength.intValue());    

         if (m_bayesianScore == null)
            thePreparedStatement.setNull(24, Types.INTEGER);
         else
            thePreparedStatement.setInt(24, m_bayesianScore.intValue());    
         
         if (m_bayesianStatus == null)
            thePreparedStatement.setNull(25, Types.INTEGER);
         else
            thePreparedStatement.setInt(25, m_bayesianStatus.intValue());    
         
         // Parameter 26 is the only DOUBLE binding in the statement.
         if (m_maxEmailSize == null)
            thePreparedStatement.setNull(26, Types.DOUBLE);
         else
            thePreparedStatement.setDouble(26, m_maxEmailSize.doubleValue());    

         if (m_maxEmailSizeAction == null)
            thePreparedStatement.setNull(27, Types.INTEGER);
         else
            thePreparedStatement.setInt(27, m_maxEmailSizeAction.intValue());    

         if (m_whiteBlackListScore == null)
            thePreparedStatement.setNull(28, Types.INTEGER);
         else
            thePreparedStatement.setInt(28, m_whiteBlackListScore.intValue());    
         
         if (m_autoLearnSender == null)
            thePreparedStatement.setNull(29, Types.CHAR);
         else
            thePreparedStatement.setString(29, m_autoLearnSender);    
         

         if (m_bypassThreashold == null)
            thePreparedStatement.setNull(30, Types.INTEGER);
         else
            thePreparedStatement.setInt(30, m_bypassThreashold.intValue());    
         
         if (m_spfEnabled == null)
            thePreparedStatement.setNull(31, Types.CHAR);
         else
            thePreparedStatement.setString(31, m_spfEnabled);    
         
         if (m_spfErrorScore == null)
            thePreparedStatement.setNull(32, Types.INTEGER);
         else
            thePreparedStatement.setInt(32, m_spfErrorScore.intValue());    
         
         if (m_spfFailScore == null)
            thePreparedStatement.setNull(33, Types.INTEGER);
         else
            thePreparedStatement.setInt(33, m_spfFailScore.intValue());    
         
         if (m_spfNeutralScore == null)
            thePreparedStatement.setNull(34, Types.INTEGER);
         else
            thePreparedStatement.setInt(34, m_spfNeutralScore.intValue());    
         
         if (m_spfNoneScore == null)
            thePreparedStatement.setNull(35, Types.INTEGER);
         else
            thePreparedStatement.setInt(35, m_spfNoneScore.intValue());    
         
         if (m_spfPassScore == null)
            thePreparedStatement.setNull(36, Types.INTEGER);
         else
            thePreparedStatement.setInt(36, m_spfPassScore.intValue());    
   
         if (m_spfSoftfailScore == null)
            thePreparedStatement.setNull(37, Types.INTEGER);
         else
            thePreparedStatement.setInt(37, m_spfSoftfailScore.intValue());    

         if (m_spfTrustedPassScore == null)
            thePreparedStatement.setNull(38, Types.INTEGER);
         else
            thePreparedStatement.setInt(38, m_spfTrustedPassScore.intValue());    

         // This is the 39th and last placeholder in the VALUES list.
         if (m_spfUnknownScore == null)
            thePreparedStatement.setNull(39, Types.INTEGER);
         else
            thePreparedStatement.setInt(39, m_spfUnknownScore.intValue());    

         
         // A duplicate key or any other failure throws here, before the flags and the saved key
         // change, so a failed insert leaves the instance as it was.
         thePreparedStatement.executeUpdate();
         thePreparedStatement.close();
         // From here the row counts as stored: valid, clean, and with its key recorded so that
         // post updates this row instead of matching on a null key.
         valid = true;
         dirty = false;
         // Save the original values
         org_m_profileid = m_profileid;

      } catch (SQLException e) {
         // Because the SQLException is thrown undeclared, a caller cannot wrap insert alone in
         // catch (SQLException). The compiler rejects catching a checked exception that the try
         // body does not declare, so the caller has to catch Exception instead.
         throw rethrow(e);
      } finally {
         try {
            if (thePreparedStatement != null)
               thePreparedStatement.close();
         } catch (SQLException s_e) {
         }
      }
      return true;
   }
   /**
    * Copies all 39 arguments into the fields, in column-list order, and then runs insert. The
    * fields are overwritten even when insert returns false or throws. dirty is not raised along
    * the way, though a successful insert clears it anyway.
    */
   public boolean insert(java.lang.Integer a_m_profileid,
         java.sql.Timestamp a_m_createdOn, java.sql.Timestamp a_m_lastmodified,
         java.lang.Integer a_m_contentweight,
         java.lang.Integer a_m_domainweight, java.lang.Integer a_m_ipweight,
         java.lang.Integer a_m_scorethreshold,
         java.lang.Integer a_m_possiblethreshold, 
         java.lang.Integer a_m_profileVersion,
     	  java.lang.String  a_m_bypassAuthenticatedUsers,
     	  java.lang.String  a_m_bypassSenderFilterIfMatchesReceipient,
    	   java.lang.Integer a_m_deletionThreshold,
    	   java.lang.Integer a_m_userBuddyEnemyScore, 
    	   java.lang.String a_m_userBuddyEnemyListEnabled, 
    	   java.lang.String a_m_bayesianAutoShrinkEnabled,
    	   java.lang.Integer a_m_bayesianAutoShrinkOccurrenceCount, 
    	   java.lang.Integer a_m_bayesianAutoShrinkWordCount, 
    	   java.lang.Integer a_m_bayesianInterestedWord, 
    	   java.lang.Integer a_m_bayesianLearningCurve, 
    	   java.lang.Integer a_m_bayesianGraduationCurve, 
    	   java.lang.Integer a_m_bayesianMaxRepeat, 
    	   java.lang.Integer a_m_bayesianMaxStringLength, 
    	   java.lang.Integer a_m_bayesianMinStringLength, 
    	   java.lang.Integer a_m_bayesianScore, 
    	   java.lang.Integer a_m_bayesianStatus,        
    	   java.lang.Double a_m_maxEmailSize,        
    	   java.lang.Integer a_m_maxEmailSizeAction,        
    	   java.lang.Integer a_m_whiteBlackListScore,        
    	   java.lang.String a_m_autoLearnSender,      
    	   java.lang.Integer a_m_bypassThreashold,   
    	   java.lang.String a_m_spfEnabled,      
    	   java.lang.Integer a_m_spfErrorScore,   
    	   java.lang.Integer a_m_spfFailScore,   
    	   java.lang.Integer a_m_spfNeutralScore,   
    	   java.lang.Integer a_m_spfNoneScore,   
    	   java.lang.Integer a_m_spfPassScore,   
    	   java.lang.Integer a_m_spfSoftfailScore,   
    	   java.lang.Integer a_m_spfTrustedPassScore,   
    	   java.lang.Integer a_m_spfUnknownScore   
       ) {
      // The argument order mirrors the SQL parameter order, which is why createdOn comes before
      // lastmodified here.
      m_profileid = a_m_profileid;
      m_createdOn = a_m_createdOn;
      m_lastmodified = a_m_lastmodified;
      m_contentweight = a_m_contentweight;
      m_domainweight = a_m_domainweight;
      m_ipweight = a_m_ipweight;
      m_scorethreshold = a_m_scorethreshold;
      m_possiblethreshold = a_m_possiblethreshold;
      m_profileVersion = a_m_profileVersion;
      m_bypassAuthenticatedUsers = a_m_bypassAuthenticatedUsers;
      
      m_bypassSenderFilterIfMatchesReceipient = a_m_bypassSenderFilterIfMatchesReceipient;

      m_deletionThreshold = a_m_deletionThreshold;
      
      m_userBuddyEnemyScore = a_m_userBuddyEnemyScore;
      
      m_userBuddyEnemyListEnabled = a_m_userBuddyEnemyListEnabled;
      
      
      m_bayesianAutoShrinkEnabled = a_m_bayesianAutoShrinkEnabled;
      m_bayesianAutoShrinkOccurrenceCount = a_m_bayesianAutoShrinkOccurrenceCount ;
      m_bayesianAutoShrinkWordCount = a_m_bayesianAutoShrinkWordCount;
      m_bayesianInterestedWord = a_m_bayesianInterestedWord;
      m_bayesianLearningCurve = a_m_bayesianLearningCurve;
      m_bayesianGraduationCurve = a_m_bayesianGraduationCurve;
      m_bayesianMaxRepeat = a_m_bayesianMaxRepeat;
      m_bayesianMaxStringLength = a_m_bayesianMaxStringLength;
      m_bayesianMinStringLength = a_m_bayesianMinStringLength;
      m_bayesianScore = a_m_bayesianScore;
      m_bayesianStatus = a_m_bayesianStatus;      
            
      m_maxEmailSize = a_m_maxEmailSize;        
      m_maxEmailSizeAction = a_m_maxEmailSizeAction;              
      m_whiteBlackListScore = a_m_whiteBlackListScore;         
      m_autoLearnSender = a_m_autoLearnSender;  
      m_bypassThreashold = a_m_bypassThreashold;  
      m_spfEnabled = a_m_spfEnabled;
      m_spfErrorScore = a_m_spfErrorScore;
      m_spfFailScore = a_m_spfFailScore;   
      m_spfNeutralScore = a_m_spfNeutralScore;
      m_spfNoneScore = a_m_spfNoneScore;
      m_spfPassScore = a_m_spfPassScore;
      m_spfSoftfailScore = a_m_spfSoftfailScore;
      m_spfTrustedPassScore = a_m_spfTrustedPassScore;
      
      m_spfUnknownScore = a_m_spfUnknownScore;
      
      // The result and any exception come straight from insert.
      return insert();
   }
   /**
    * Updates the row whose key is org_m_profileid with all 39 current field values, profileid
    * included. It then records the new key and marks the instance valid and clean. It returns true
    * unless the instance is detached or has no connection.
    */
   public boolean post() {
      if (readOnly)
         return false;
      PreparedStatement thePreparedStatement = null;
      // Check Connection
      if (dbConn == null)
         return false;
      // The UPDATE writes every column regardless of what changed. Values another writer stored in
      // this row since it was loaded are replaced by this instance's copies.
      if (updateSQLString == null) {
         StringBuffer updateString = new StringBuffer(512);
         updateString.append("UPDATE profile ");
         updateString
               .append(" set profileid = ?, createdOn = ?, lastmodified = ?, contentweight = ?, domainweight = ?, ipweight = ?, scorethreshold = ?, possiblethreshold = ?, profileVersion = ?, bypassAuthenticatedUsers = ?, bypassSenderFilterIfMatchesReceipient = ?, deletionThreshold = ?, userBuddyEnemyScore = ?, userBuddyEnemyListEnabled = ?, bayesianAutoShrinkEnabled = ?, bayesianAutoShrinkOccurrenceCount = ?, bayesianAutoShrinkWordCount = ?, bayesianInterestedWord = ?, bayesianLearningCurve = ?, bayesianGraduationCurve = ?, bayesianMaxRepeat = ?, bayesianMaxStringLength = ?, bayesianMinStringLength = ?, bayesianScore = ?, bayesianStatus = ?, maxEmailSize = ?, maxEmailSizeAction = ?, whiteBlackListScore = ?, autoLearnSender = ?, bypassThreashold = ?, spfEnabled = ?, spfErrorScore = ?, spfFailScore = ?, spfNeutralScore = ?, spfNoneScore = ?, spfPassScore = ?, spfSoftfailScore = ?, spfTrustedPassScore = ?, spfUnknownScore = ? "); 
         updateString.append(" where  profileid = ?  ");
         updateSQLString = updateString.toString();
      }
      try {
         // Parameters 1 to 39 bind the same fields in the same order as insert, and parameter 40
         // is the WHERE key.
         thePreparedStatement = dbConn.prepareStatement(updateSQLString);
         // A null field writes SQL NULL into its column, so post cannot leave any column as it
         // was.
         if (m_profileid == null)
            thePreparedStatement.setNull(1, Types.INTEGER);
         else
            thePreparedStatement.setInt(1, m_profileid.intValue());
         if (m_createdOn == null)
            thePreparedStatement.setNull(2, Types.TIMESTAMP);
         else
            thePreparedStatement.setTimestamp(2, m_createdOn);
         if (m_lastmodified == null)
            thePreparedStatement.setNull(3, Types.TIMESTAMP);
         else
            thePreparedStatement.setTimestamp(3, m_lastmodified);
         // Integer columns that were NULL when fetched hold 0 in their fields. For example,
         // fetching a row with a NULL contentweight and then posting it stores 0 there.
         if (m_contentweight == null)
            thePreparedStatement.setNull(4, Types.INTEGER);
         else
            thePreparedStatement.setInt(4, m_contentweight.intValue());
         if (m_domainweight == null)
            thePreparedStatement.setNull(5, Types.INTEGER);
         else
            thePreparedStatement.setInt(5, m_domainweight.intValue());
         if (m_ipweight == null)
            thePreparedStatement.setNull(6, Types.INTEGER);
         else
            thePreparedStatement.setInt(6, m_ipweight.intValue());
         if (m_scorethreshold == null)
            thePreparedStatement.setNull(7, Types.INTEGER);
         else
            thePreparedStatement.setInt(7, m_scorethreshold.intValue());
         if (m_possiblethreshold == null)
            thePreparedStatement.setNull(8, Types.INTEGER);
         else
            thePreparedStatement.setInt(8, m_possiblethreshold.intValue());
         if (m_profileVersion == null)
            thePreparedStatement.setNull(9, Types.INTEGER);
         else
            thePreparedStatement.setInt(9, m_profileVersion.intValue());
         
         if (m_bypassAuthenticatedUsers == null)
            thePreparedStatement.setNull(10, Types.CHAR);
         else
            thePreparedStatement.setString(10, m_bypassAuthenticatedUsers);
         
         if (m_bypassSenderFilterIfMatchesReceipient == null)
            thePreparedStatement.setNull(11, Types.CHAR);
         else
            thePreparedStatement.setString(11, m_bypassSenderFilterIfMatchesReceipient);
         
         if (m_deletionThreshold == null)
            thePreparedStatement.setNull(12, Types.INTEGER);
         else
            thePreparedStatement.setInt(12, m_deletionThreshold.intValue());    
         
         if (m_userBuddyEnemyScore == null)
            thePreparedStatement.setNull(13, Types.INTEGER);
         else
            thePreparedStatement.setInt(13, m_userBuddyEnemyScore.intValue());      
         
         
         if (m_userBuddyEnemyListEnabled == null)
            thePreparedStatement.setNull(14, Types.CHAR);
         else
            thePreparedStatement.setString(14, m_userBuddyEnemyListEnabled);      
         
         
         if (m_bayesianAutoShrinkEnabled == null)
            thePreparedStatement.setNull(15, Types.CHAR);
         else
            thePreparedStatement.setString(15, m_bayesianAutoShrinkEnabled);          
         
         if (m_bayesianAutoShrinkOccurrenceCount == null)
            thePreparedStatement.setNull(16, Types.INTEGER);
         else
            thePreparedStatement.setInt(16, m_bayesianAutoShrinkOccurrenceCount.intValue());          
         if (m_bayesianAutoShrinkWordCount == null)
            thePreparedStatement.setNull(17, Types.INTEGER);
         else
            thePreparedStatement.setInt(17, m_bayesianAutoShrinkWordCount.intValue());          
         if (m_bayesianInterestedWord == null)
            thePreparedStatement.setNull(18, Types.INTEGER);
         else
            thePreparedStatement.setInt(18, m_bayesianInterestedWord.intValue());          

         if (m_bayesianLearningCurve == null)
            thePreparedStatement.setNull(19, Types.INTEGER);
         else
            thePreparedStatement.setInt(19, m_bayesianLearningCurve.intValue());     
         
         if (m_bayesianGraduationCurve == null)
            thePreparedStatement.setNull(20, Types.INTEGER);
         else
            thePreparedStatement.setInt(20, m_bayesianGraduationCurve.intValue());       
            
         if (m_bayesianMaxRepeat == null)
            thePreparedStatement.setNull(21, Types.INTEGER);
         else
            thePreparedStatement.setInt(21, m_bayesianMaxRepeat.intValue());       

         if (m_bayesianMaxStringLength == null)
            thePreparedStatement.setNull(22, Types.INTEGER);
         else
            thePreparedStatement.setInt(22, m_bayesianMaxStringLength.intValue());           

         if (m_bayesianMinStringLength == null)
            thePreparedStatement.setNull(23, Types.INTEGER);
         else
            thePreparedStatement.setInt(23, m_bayesianMinStringLength.intValue());             

         if (m_bayesianScore == null)
            thePreparedStatement.setNull(24, Types.INTEGER);
         else
            thePreparedStatement.setInt(24, m_bayesianScore.intValue());          

         if (m_bayesianStatus == null)
            thePreparedStatement.setNull(25, Types.INTEGER);
         else
            thePreparedStatement.setInt(25, m_bayesianStatus.intValue());           

         // As with the integers, a maxEmailSize loaded from NULL is 0.0 in the field, so posting a
         // fetched row writes 0.0 where NULL was.
         if (m_maxEmailSize == null)
            thePreparedStatement.setNull(26, Types.DOUBLE);
         else
            thePreparedStatement.setDouble(26, m_maxEmailSize.doubleValue());           

         if (m_maxEmailSizeAction == null)
            thePreparedStatement.setNull(27, Types.INTEGER);
         else
            thePreparedStatement.setInt(27, m_maxEmailSizeAction.intValue());           

         if (m_whiteBlackListScore == null)
            thePreparedStatement.setNull(28, Types.INTEGER);
         else
            thePreparedStatement.setInt(28, m_whiteBlackListScore.intValue());              
         
         if (m_autoLearnSender == null)
            thePreparedStatement.setNull(29, Types.CHAR);
         else
            thePreparedStatement.setString(29, m_autoLearnSender);              
         
         if (m_bypassThreashold == null)
            thePreparedStatement.setNull(30, Types.INTEGER);
         else
            thePreparedStatement.setInt(30, m_bypassThreashold.intValue());              
      
         if (m_spfEnabled == null)
            thePreparedStatement.setNull(31, Types.CHAR);
         else
            thePreparedStatement.setString(31, m_spfEnabled);          
         
         if (m_spfErrorScore == null)
            thePreparedStatement.setNull(32, Types.INTEGER);
         else
            thePreparedStatement.setInt(32, m_spfErrorScore.intValue());          
         
         if (m_spfFailScore == null)
            thePreparedStatement.setNull(33, Types.INTEGER);
         else
            thePreparedStatement.setInt(33, m_spfFailScore.intValue());          
         
         if (m_spfNeutralScore == null)
            thePreparedStatement.setNull(34, Types.INTEGER);
         else
            thePreparedStatement.setInt(34, m_spfNeutralScore.intValue());          
         
         if (m_spfNoneScore == null)
            thePreparedStatement.setNull(35, Types.INTEGER);
         else
            thePreparedStatement.setInt(35, m_spfNoneScore.intValue());          
         
         if (m_spfPassScore == null)
            thePreparedStatement.setNull(36, Types.INTEGER);
         else
            thePreparedStatement.setInt(36, m_spfPassScore.intValue());          

         if (m_spfSoftfailScore == null)
            thePreparedStatement.setNull(37, Types.INTEGER);
         else
            thePreparedStatement.setInt(37, m_spfSoftfailScore.intValue());          
         
         if (m_spfTrustedPassScore == null)
            thePreparedStatement.setNull(38, Types.INTEGER);
         else
            thePreparedStatement.setInt(38, m_spfTrustedPassScore.intValue());          
         
         // spfUnknownScore is the 39th SET value. The WHERE key must stay the parameter right
         // after the last SET column, so adding a column would move it to 41.
         if (m_spfUnknownScore == null)
            thePreparedStatement.setNull(39, Types.INTEGER);
         else
            thePreparedStatement.setInt(39, m_spfUnknownScore.intValue());          
            // where Clause
         
         if (org_m_profileid == null)
            thePreparedStatement.setNull(40, Types.INTEGER);
         else
            thePreparedStatement.setInt(40, org_m_profileid.intValue());
         
         // When org_m_profileid is null, the WHERE clause compares with NULL and updates nothing.
         // The update count is not checked, so the method still returns true and records
         // m_profileid as the saved key. For example, a fresh instance with key 7 posted before
         // any insert changes no row, yet the next post targets key 7.
         thePreparedStatement.executeUpdate();
         thePreparedStatement.close();
      } catch (SQLException e) {
         // On failure, the saved-key update and the flags below are never reached, so a retry
         // targets the same original row.
         throw rethrow(e);
      } finally {
         try {
            if (thePreparedStatement != null)
               thePreparedStatement.close();
         } catch (SQLException s_e) {
         }
      }
      // Save the original values
      org_m_profileid = m_profileid;
      // Reached only after a successful update. Apart from a failed fetchByPk, delete is the only
      // method that sets valid back to false.
      valid = true;
      dirty = false;
      return true;
   }

   // Rethrows a checked exception without declaring it on the caller
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // At each call site T is inferred as RuntimeException, so callers need no throws clause. The
      // cast is unchecked and erased, so no check happens at run time and the original
      // SQLException is thrown with its own type and stack trace. The RuntimeException return
      // value is never produced; it exists only so that callers can write throw rethrow(e).
      throw (T) thrown;
   }
}
