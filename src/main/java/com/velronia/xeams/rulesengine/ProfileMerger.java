package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;

import java.util.Vector;

/**
 * Merges two profiles.
 */
public class ProfileMerger {
	/**
	 * Never reset. Once any merge changes something, this instance saves on every later merge.
	 */
	private boolean unchanged = true;
	
	private RulesProfile targetProfile = null;
	private RulesSearch search = null;
	
	public ProfileMerger(){
		search = new RulesSearch();
	}
	
	/**
	 * Merges the filters specified in newProfile into oldProfile. If any of the filters from newProfile already 
	 * exist in oldProfile, their weight is updated
	 * @param oldProfile target profile where  update will be written
	 * @param newProfile Profile that is to be used as source to update the oldProfile
	 * @return true if oldProfile will be saved to local disk
	 */    
	public boolean mergeProfile(RulesProfile oldProfile, RulesProfile newProfile){
		// A null on either side merges nothing and reports no save.
		if( oldProfile == null ){ return false;}
		if( newProfile == null ){ return false;}
		
		targetProfile = oldProfile;
		// Content filter lookups below use this index of oldProfile, so it must be built before
		// any merge.
		search.setFiltersHashMaps(oldProfile);
		
		// filter types: 1 body, 2 subject, 3 sender, 4 header, 5 attachment
		mergeContentFilters( 1, oldProfile.getBodyFilters(), newProfile.getBodyFilters()); 
		mergeContentFilters( 2, oldProfile.getSubjectFilters(), newProfile.getSubjectFilters());
		mergeContentFilters( 3, oldProfile.getSenderFilters(), newProfile.getSenderFilters());
		mergeContentFilters( 4, oldProfile.getHeaderFilters(), newProfile.getHeaderFilters());
		mergeContentFilters( 5, oldProfile.getAttachmentFilters(), newProfile.getAttachmentFilters());

		mergeCustomFilters( oldProfile.getCustomFilters(), newProfile.getCustomFilters());

		mergeRBLServers( oldProfile.getRBLServers(), newProfile.getRBLServers());
		
		// The profile is written only if something was added or updated.
		if( !unchanged ){  
			LoggingFW.log(Level.INFO_INT, this, "Saving profile number " + oldProfile.getProfileId());			
			oldProfile.saveProfile();
			return true;
		}
		return false;
	}
	
	/**
	 * Tries to look for all discovered RBL servers in targetVector. If they are already in targetVector, we update their score in
	 * the targetVector (given that they are locally created, not system preset). Otherwise, we add them
	 * to targetVector
	 * @param targetVector vector where source entries will be moved to
	 * @param sourceVector vector where entries are originated from
	 */
	public void mergeRBLServers( Vector targetVector, Vector sourceVector ){
		int index, origin;
		
		for(int i=0; i< sourceVector.size(); i++){
			index = search.searchRBLServers(targetVector, ((RBLServer)sourceVector.get(i)).getFullName()); 
			if( index >= 0 ){
				// Only entries with origin 1 are overwritten. Entries of any other origin are left
				// untouched.
				origin = ((RBLServer)targetVector.get(index)).getOrigin();  
				if( origin == 1 ){
					if( !((RBLServer)targetVector.get(index)).equals((RBLServer)sourceVector.get(i))){
						((RBLServer)targetVector.get(index)).copy( (RBLServer) sourceVector.get(i));
						unchanged = false;
					}
				}
			}else{
				// Not found so we add it
				targetProfile.addRBLServer( (RBLServer) sourceVector.get(i) );				
				unchanged = false;
			}			
		}
	}
	
	/**
	 * Tries to look for all discovered custom filters in targetVector. If they are already in targetVector, we update their score in
	 * the targetVector (given that they are locally created, not system preset). Otherwise, we add them
	 * to targetVector
	 * @param targetVector vector where source entries will be moved to
	 * @param sourceVector vector where entries are originated from
	 */
	public void mergeCustomFilters( Vector targetVector, Vector sourceVector ){
		int index, origin;
		
		for(int i=0; i< sourceVector.size(); i++){
			index = search.searchCustomFilter(targetVector, ((CustomFilter)sourceVector.get(i)).getFilterName() ); 
			if( index >= 0 ){
				origin = ((CustomFilter)targetVector.get(index)).getOrigin();  
				if( origin == 1 ){
					CustomFilter sFilter, tFilter;
					sFilter = (CustomFilter) sourceVector.get(i);
					tFilter = (CustomFilter) targetVector.get(index);
					// Weight is compared separately, so a differing weight forces an update even
					// when equals reports a match.
					if( !tFilter.equals(sFilter) || ( tFilter.getWeight() != sFilter.getWeight() )){
						tFilter.copy( sFilter);
						unchanged = false;
					}
				}
   			}else{
				// Not found so we add it				
   			    CustomFilter f = (CustomFilter) sourceVector.get(i); 
   			    LoggingFW.log(Level.INFO_INT, this, "Adding: " + f.getFilterName());
				targetProfile.addCustomFilter( f);
				unchanged = false;
			}
		}		
	}
	
	/**
	 * Tries to look for all discovered filter in oldProfile.  If they are already in the oldProfile, we update their score in
	 * the oldProfile (given that they are locally created, not system preset).  Otherwise, we add them
	 * to targetVector
	 * @param type filter type (1 body, 2 subject, 3 sender, 4 header, 5 attachment)
	 * @param oldProfile vector where source entries will be moved to
	 * @param newProfile vector where entries are originated from
	 */
	public void mergeContentFilters( int type, Vector oldProfile, Vector newProfile ){
		int origin;
		ContentFilter sFilter, tFilter;
		
		for(int i=0; i< newProfile.size(); i++){
			// Matches by type and value in the index from setFiltersHashMaps, not by scanning the
			// oldProfile vector passed in.
			tFilter = search.searchContentFilter( type, ((ContentFilter)newProfile.get(i)).getValue());
			if( tFilter != null){
				origin = tFilter.getOrigin();  
				if( origin == 1 ){
					sFilter = (ContentFilter) newProfile.get(i);
					if( !tFilter.equals(sFilter) || ( tFilter.weight != sFilter.weight )){
						LoggingFW.log(Level.INFO_INT, this, "Updating " + tFilter.getValue() + ", which is of type " + tFilter.getFilterTypeStr() + " for profile id " + targetProfile.getProfileId());
						tFilter.copy( (ContentFilter) newProfile.get(i));
						unchanged = false;
					}
				}
   			}else{
				// Not found so we add it
   				ContentFilter sF = (ContentFilter) newProfile.get(i); 
   				LoggingFW.log(Level.INFO_INT, this, "Adding " + sF.getValue() + ", which is of type " + sF.getFilterTypeStr() + " for profile id " + targetProfile.getProfileId());
				// The type picks both the cast and the add method. A type outside 1 to 5 adds
				// nothing yet still marks the profile changed.
				if (type == 1 ){
					targetProfile.addBodyFilter( (BodyFilter)newProfile.get(i));
				}else if( type == 2 ){
					targetProfile.addSubjectFilter( (SubjectFilter)newProfile.get(i));
				}else if( type == 3){
					targetProfile.addSenderFilter( (SenderFilter) newProfile.get(i));
				}else if( type == 4 ){
					targetProfile.addHeaderFilter( (HeaderFilter)newProfile.get(i));
				}else if( type == 5 ){
					targetProfile.addAttachmentFilter( (AttachmentFilter) newProfile.get(i));
				}
				unchanged = false;
			}
		}				
	}
	
}
