/*
 * Holds the data source whose bytes Mailer wraps in a MIME body part.
 */
package com.dallatec.mail;

import javax.activation.DataSource;

public class BinaryContent{

	private DataSource data;
	
	public BinaryContent(DataSource data){
		this.data=data;
	}
	
	public DataSource getData(){
		return this.data;
	}
}
