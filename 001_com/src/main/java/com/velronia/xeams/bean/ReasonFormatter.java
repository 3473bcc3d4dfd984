package com.velronia.xeams.bean;

import app.common.CommonUtils;
import app.common.Tokenizer;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

/**
 * Turns stored reason text into HTML tables. Score and description text taken from the reason file
 * always pass through fixHtmlString before output.
 */
public class ReasonFormatter
{
  /**
   * Returns an HTML snippet showing summary information about the message. Summary information includes subject, to, from, and date
   * @param messageHolder
   * @return
   */
  public static String formatMessageHeader( MessageFileHolder messageHolder )
  {
    StringBuffer str = new StringBuffer( 1024 );
    String nLine = "\r\n";

    str.append( "<table class=\"table table-striped table-bordered table-condensed\" >" ).append( nLine );

    str.append( "<tr><th>Subject:</th><td>" ).append( messageHolder.getHtmlFriendlySubject() ).append( "</td></tr>" ).append( nLine );
    str.append( "<tr><th>To:</th><td>" ).append( messageHolder.format( messageHolder.getTo() )).append( "</td></tr>" ).append( nLine );
    str.append( "<tr><th>From:</th><td>" ).append( messageHolder.format( messageHolder.getFrom() )).append( "</td></tr>" ).append( nLine );
    str.append( "<tr><th>Date:</th><td>" ).append( messageHolder.getFileTimeStampStr() ).append( "</td></tr>" ).append( nLine );

    str.append("</table>");
    return str.toString();
  }


  /**
   * This methods expects two parameters - file name (*.msg) and the message storage type - deleted, good, or possible
   * The corresponding reason file is located and formatted as HTML table then returned
   * @param fileName
   * @param vaultName
   * @return String
   */
  public static String formatToHtmlTable( String fileName, String vaultName )
  {
    // Vault names map to storage types: possible is 2, deleted 0 and good 1. Any other name gives
    // an error snippet rather than an exception.
    int messageType;
    if ( vaultName.equals( "possible" ))
      messageType = 2;
    else if ( vaultName.equals( "deleted" ))
      messageType = 0;
    else if ( vaultName.equals( "good" ))
      messageType = 1;
    else
      return formatErrorMessage( "Invalid message type" );

    // Now that we know message type, Replace extension (*.msg) with *.rsn
    int endIndex = fileName.length()-4;
    // Drops the last four characters and assumes a ".msg" ending, so "abc.msg" becomes "abc.rsn".
    // fileName must be at least four characters long.
    fileName = fileName.substring( 0, endIndex );
    fileName += ".rsn";
    try
    {
      byte[] reason = MessageFileHolder.getFileContents( messageType, fileName, true );
      return generateHTML( new String( reason ), fileName );
    }
    catch ( IOException m )
    {
      return formatErrorMessage( m.getMessage() );
    }
  }



  /**
   * This methods expects messageFileHolder, from that it determines
   * where the message is located.
   * @param messageFileHolder
   * @return
   */
  public static String formatToHtmlTable( MessageFileHolder messageFileHolder )
  {
    byte[] reason = messageFileHolder.getReason();
    return generateHTML( new String( reason ), messageFileHolder.getFileName() );
  }



  /**
   * This method generates an HTML table. The suppled string is parsed
   * to make sure that it has the expected contents
   * @param str
   * @return String
   */
  public static String generateHTML( String str, String fileName )
  {
    // Empty reason text gives an empty string, not an empty table.
    if ( str.length() == 0 )
      return "";

    StringBuffer html = new StringBuffer( str.length()  );
    String nLine = "\r\n";

    html.append( "<table class=\"table table-striped table-bordered table-condensed\" >" ).append( nLine );
    html.append( "<tr><th>Score</th><th>Description</th></tr>" ).append( nLine );

    LineNumberReader lnr = new LineNumberReader( new StringReader( str ));

    String aLine;
    boolean isSummaryLine = false;
    try
    {
      while (( aLine = lnr.readLine()) != null )
      {
        // A blank line marks that the following lines are summary lines
        if ( aLine.trim().length() == 0 )
        {
          // Once set, this flag stays set, so every line after the first blank one is shown bold
          // and its score is not checked as a number.
          isSummaryLine = true;
          html.append( "<tr><td></td><td></td></tr>" ).append( nLine );
          continue;
        }

        // Parse using ; as separator, see if it looks right
        Tokenizer tok = new Tokenizer( aLine, ";" );
        // A line without a separator makes the whole text come back escaped in a pre block, and
        // the rows built so far are discarded.
        if ( tok.getTokenCount() < 2 ) // Perhaps the file content is corrupted
          return "<pre>" + CommonUtils.fixHtmlString( new String( str ) ) + "</pre>" + nLine;

        // Reason line looks right - it has at least two entries, score and the description
        String ding = tok.getToken( 0 ).trim();
        String reason = tok.getToken( 1 ).trim();
        // Rejoins the remaining tokens with ";", so the line "5;a;b" gives score 5 and description
        // "a;b".
        if ( tok.getTokenCount() > 2 )    // The description itself may contain semicolons
          for ( int i = 2; i< tok.getTokenCount(); i++ )
            reason += ";" + tok.getToken( i ).trim();
        reason = CommonUtils.fixHtmlString( reason );

        if ( isSummaryLine )
          html.append( "<tr><td><b>" ).append( CommonUtils.fixHtmlString( ding ) ).append( "</b></td><td><b>" ).append( reason ).append( "</b></td></tr>" ).append( nLine );
        else
        {
          String label;
          try
          {
            // Positive scores get the default label style; zero and negative scores get the
            // primary style.
            if ( Integer.parseInt( ding ) > 0 )
              label = "<span class=\"label label-default\">" + CommonUtils.fixHtmlString( ding ) + "</span>";
            else
              label = "<span class=\"label label-primary\">" + CommonUtils.fixHtmlString( ding ) + "</span>";
          }
          catch ( NumberFormatException n )
          {
            // A non-integer score on a detail line abandons the table and falls back to the raw
            // pre block.
            LoggingFW.log( 10000, "com.velronia.xeams.util.ReasonFormatter", "Reason file is not in the expected format. File name: " + fileName );
            return "<pre>" + CommonUtils.fixHtmlString( new String( str ) ) + "</pre>" + nLine;
          }

          html.append( "<tr><td>" ).append( label ).append( "</td><td>" ).append( reason ).append( "</td></tr>" ).append( nLine );
        }
      }
    }
    catch ( IOException m )
    {
      // A read failure is logged, and the table built so far is still closed and returned.
      LoggingFW.log( 40000, "com.velronia.xeams.util.ReasonFormatter", "Error generating HTML for: " +
          new String(str) + m.getMessage(), m );
    }

    html.append( "</table>" );
    return html.toString();
  }

  private static String formatErrorMessage( String text )
  {
    return "<b>ERROR:</b> " + CommonUtils.fixHtmlString( text );
  }

}
