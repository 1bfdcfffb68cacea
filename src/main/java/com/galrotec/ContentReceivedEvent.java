/*
 * Carries one received content object together with the RSS seed it came from; both stay null
 * until their setters are called.
 */
package com.galrotec;

/**
 * Content received event 
 *
 */
public class ContentReceivedEvent {

	RssSeed seed = null; //RSS seed

	Object content = null;

	public RssSeed getSource() {
		return seed;
	}

	public void setSource(RssSeed seed) {
		this.seed = seed;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

}
