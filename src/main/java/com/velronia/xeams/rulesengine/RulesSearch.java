package com.velronia.xeams.rulesengine;

import com.velronia.xeams.plugin.CustomFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Implements different search methods for the given data structure.
 */
public class RulesSearch 
{
	private HashMap bodyFilterMap;
	private HashMap subjectFilterMap;
	private HashMap senderFilterMap;
	private HashMap headerFilterMap;
	private HashMap attachmentFilterMap;
	
	/**
	 * Sets all body, subject, etc. filters to hashmap
	 */
	public void setFiltersHashMaps(RulesProfile profile)
	{
		// Must run before searchContentFilter; until then the maps are null.
		buildFilterMap(1, profile.getBodyFilters());
		buildFilterMap(2, profile.getSubjectFilters());
		buildFilterMap(3, profile.getSenderFilters());
		buildFilterMap(4, profile.getHeaderFilters());
		buildFilterMap(5, profile.getAttachmentFilters());

	}
	
	// Types: 1 = body, 2 = subject, 3 = sender, 4 = header, 5 = attachment
	private void buildFilterMap(int type, Vector filtersVector)
	{
		// These type codes are local to this class. Body is 1 here, while FT_BODY in
		// RulesDataHolder is 2.
		if(type == 1)
		{
			bodyFilterMap = new HashMap(filtersVector.size());
			for(int i=0; i<filtersVector.size(); i++)
			{
				// Keyed by the exact, case-sensitive value. A later filter with the same value
				// replaces the earlier one. Every entry must be a ContentFilter, or a
				// ClassCastException is thrown.
				bodyFilterMap.put(((ContentFilter)filtersVector.get(i)).getValue(), filtersVector.get(i));
			}
			return;
		}

		if(type == 2)
		{
			subjectFilterMap = new HashMap(filtersVector.size());
			for(int i=0; i<filtersVector.size(); i++)
			{
				subjectFilterMap.put(((ContentFilter)filtersVector.get(i)).getValue(), filtersVector.get(i));
			}
			return;
		}

		if(type == 3)
		{
			senderFilterMap = new HashMap(filtersVector.size());
			for(int i=0; i<filtersVector.size(); i++)
			{
				senderFilterMap.put(((ContentFilter)filtersVector.get(i)).getValue(), filtersVector.get(i));
			}
			return;
		}
		
		if(type == 4)
		{
			headerFilterMap = new HashMap(filtersVector.size());
			for(int i=0; i<filtersVector.size(); i++)
			{
				headerFilterMap.put(((ContentFilter)filtersVector.get(i)).getValue(), filtersVector.get(i));
			}
			return;
		}
		
		if(type == 5)
		{
			attachmentFilterMap = new HashMap(filtersVector.size());
			for(int i=0; i<filtersVector.size(); i++)
			{
				attachmentFilterMap.put(((ContentFilter)filtersVector.get(i)).getValue(), filtersVector.get(i));
			}
			return;
		}
		
	}
	
	
	/**
	 * Searches for the given string in the filter vector
	 */
	public ContentFilter searchContentFilter(int type, String str)
	{
		// The lookup is exact and case-sensitive. An entry not of the expected subclass throws
		// ClassCastException. An unknown type returns null.
		if(type == 1) return (BodyFilter)bodyFilterMap.get(str);
		if(type == 2) return (SubjectFilter)subjectFilterMap.get(str);
		if(type == 3) return (SenderFilter)senderFilterMap.get(str);
		if(type == 4) return (HeaderFilter)headerFilterMap.get(str);
		if(type == 5) return (AttachmentFilter)attachmentFilterMap.get(str);

		return null;
	}	
	

	/**
	 * Searches for the given string in the filter vector
	 */
	public int searchCustomFilter(Vector vector, String str)
	{
		// Returns the index of the first case-insensitive match on filter name, or -1. An entry
		// with a null name throws.
		int ret = -1;
		for(int i=0; i<vector.size(); i++)
		{
			if( ((CustomFilter)vector.get(i)).getFilterName().equalsIgnoreCase(str))
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Searches for the given string in the RBLServer Vector
	 */
	public int searchRBLServers(Vector vector, String str)
	{
		int ret = -1;
		for(int i=0; i<vector.size(); i++)
		{
			// Matches on fullName without regard to case and returns the first index, or -1.
			if( ((RBLServer)vector.get(i)).getFullName().equalsIgnoreCase(str))
			{
				ret = i;
				break;
			}
		}
		return ret;
		
	}
	
	/**
	 * Searches for the given string in the filter vector. If found, the filter is returned
	 * else null is returned.
	 * 
	 * @param list List to search
	 * @param searchStr Content to search for
	 * @param caseSensitive Is the search case sensitive?
	 * @return ContentFilter Returns null if not found
	 */
	public static ContentFilter slowSearchContentFilter(List list, String searchStr, boolean caseSensitive)
	{
		// A null list or no match gives null. A linear scan, so the first matching entry wins. A
		// null searchStr never matches.
		if(list == null) return null;
		
		int size = list.size();
		for(int i=0; i<size; i++)
		{
			ContentFilter content = (ContentFilter)list.get(i);
			if(caseSensitive) 
			{
				if( (content).getValue().equals(searchStr))
				{
					return content;
				}
			}
			else
			{
				if((content).getValue().equalsIgnoreCase(searchStr))
				{
					return content;
				}	
			}
		}
		return null;
	}


}
