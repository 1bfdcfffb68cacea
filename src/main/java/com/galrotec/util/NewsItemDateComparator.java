package com.galrotec.util;

import com.galrotec.NewsItem;

import java.util.Comparator;

/**
 * Sorts NewsItems by date, oldest first.
 * A pubdate that is missing, earlier than 10 days (864,000,000 ms.) after the epoch,
 * or more than 10 days in the future is replaced by the fetchdate if there is one;
 * otherwise it is left as is.
 */
public class NewsItemDateComparator implements Comparator {

	private static final int MINTIME = 864000000;
	
	@Override
	public int compare(Object item1, Object item2) {
		
	    NewsItem newsItem1 = (NewsItem) item1;
	    NewsItem newsItem2 = (NewsItem) item2;
	    
	    long item1time = 0, item2time = 0;
	    long currenttime = System.currentTimeMillis();
	    if (newsItem1.getPubDate() != null) item1time = newsItem1.getPubDate().getTime();
	    if ((item1time < MINTIME || item1time >currenttime+MINTIME) && newsItem1.getFetchDate() != null) item1time = newsItem1.getFetchDate().getTime();
	    if (newsItem2.getPubDate() != null) item2time = newsItem2.getPubDate().getTime();
	    if ((item2time < MINTIME || item2time >currenttime+MINTIME) && newsItem2.getFetchDate() != null) item2time = newsItem2.getFetchDate().getTime();
	    
	    if (item1time != item2time)
	    	return item1time - item2time > 0 ? 1 : -1;
	    else
		    return 0;
	}

}
