package com.dallatec.mail;

import java.io.File;

import javax.activation.FileDataSource;
import javax.mail.Message;

/**
 * Example caller, kept out of the library's jar: sends one message with a text body, an HTML body
 * and one file attached to the server named by -Dsmtp.server.
 * Arguments: sender, recipient, path of the file to attach.
 */
public class SendExample{

	/**
	 * Fewer than three arguments end in ArrayIndexOutOfBoundsException before any connection.
	 */
	public static void main(String[] args) throws Exception{
		File file=new File(args[2]);
		DeliveryAddress[] to={new DeliveryAddress(args[1],Message.RecipientType.TO)};
		Attachment[] attachments={new Attachment(new FileDataSource(file),file.getName())};
		// Inline content is null, because the HTML references no cid: parts.
		Mailer.get().sendMessage(args[0],to,"Example from com.dallatec.mail","Hello in plain text.","<p>Hello in <b>HTML</b>.</p>",null,attachments);
		System.out.println("Sent "+file.getName()+" to "+args[1]);
	}
}
