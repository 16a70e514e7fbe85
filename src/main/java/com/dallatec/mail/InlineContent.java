/*
 * Data source plus content ID, which Mailer writes in angle brackets as Content-ID.
 */
package com.dallatec.mail;

import javax.activation.DataSource;

public class InlineContent extends BinaryContent{

	private String cid;
	
	public InlineContent(DataSource data,String cid){
		super(data);
		this.cid=cid;
	}
	
	public String getCID(){
		return this.cid;
	}
}
