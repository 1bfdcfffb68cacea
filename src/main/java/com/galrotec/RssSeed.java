/*
 * Holds one feed source: its XML address, an integer type code, a refresh interval, a template id
 * and the time it was last updated. Only the address and the type decide identity, through equals
 * and hashCode, so seeds can be found and deduplicated in hash-based collections while their other
 * fields change.
 */
package com.galrotec;

/**
 * RSS Seed, one rss feed source entry, has an XML URL and an auto-refresh interval.
 *
 */
public class RssSeed {

	private String xmlUrl = null;

	private int type = 0; //XML type

	private int interval = 0;

	private String templateId = null;

	private long lastUpdateTime = 0L;

	public RssSeed() {
	}

	public RssSeed(String url, int type, long lastUpdate, int interval, String templateId) {
		xmlUrl = url;
		this.type = type;
		lastUpdateTime = lastUpdate;
		this.interval = interval;
		this.templateId = templateId;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getXmlUrl() {
		return xmlUrl;
	}

	public void setXmlUrl(String xmlUrl) {
		this.xmlUrl = xmlUrl;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public void setTemplate(String template) {
		this.templateId = template;
	}

	public String getTemplate() {
		return templateId;
	}
	@Override
	public boolean equals(Object object){
		// Equal only when the other object is a seed with a non-null URL, the same URL and the
		// same type; interval, template and last update time are ignored, so the same URL with
		// types 1 and 2 gives two distinct seeds.
		if(object instanceof RssSeed && ((RssSeed)object).getXmlUrl()!=null){
			if(((RssSeed)object).getXmlUrl().equals(this.getXmlUrl()) && this.getType()==((RssSeed)object).getType()){
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Built from the same two fields equals compares, so equal seeds always share a hash; a
		// null URL counts as 0, leaving just the type.
		return (getXmlUrl() == null ? 0 : getXmlUrl().hashCode()) + getType();
	}
}
