/*
 * Pairs a data source with the file name that Mailer sets on the attachment part.
 */
package com.dallatec.mail;

import javax.activation.DataSource;

public class Attachment extends BinaryContent{

    private String filename;
    
	public Attachment(DataSource data,String filename){
		super(data);
		this.filename=filename;
	}
	
	public String getFilename(){
	    return this.filename;
	}
}
