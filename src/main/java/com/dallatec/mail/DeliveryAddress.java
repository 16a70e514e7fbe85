/*
 * Couples an InternetAddress with its recipient type, such as To, Cc or Bcc, which Mailer passes
 * to addRecipient for each entry.
 */
package com.dallatec.mail;

import java.io.UnsupportedEncodingException;

import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class DeliveryAddress {

	private Message.RecipientType type;
	private InternetAddress address;

	public DeliveryAddress(String address,Message.RecipientType type) throws AddressException, UnsupportedEncodingException{
		this(address,null,type);
	}

	public DeliveryAddress(String address,String personalName,Message.RecipientType type) throws AddressException, UnsupportedEncodingException{
		this.type=type;
		// A null personal name selects the one-argument constructor, which parses the string and
		// may throw AddressException; the two-argument form may also throw
		// UnsupportedEncodingException while encoding the name.
		this.address=(personalName==null)?new InternetAddress(address):new InternetAddress(address,personalName);
	}
	
	public DeliveryAddress(InternetAddress address,Message.RecipientType type){
		this.type=type;
		this.address=address;
	}
	
	public Message.RecipientType getType() {
		return type;
	}
	
	public InternetAddress getInternetAddress() {
		return address;
	}
}
