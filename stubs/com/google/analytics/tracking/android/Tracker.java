/*
 * Stand-in for Google Analytics v2's Tracker, which no registry here serves. It keeps the campaign
 * and referrer it is given and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	private String campaign;
	private String referrer;

	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
}
