// Stand-in for the host server's MIME body part: JavaMail's.
package com.lorlanix.common.zmime;

import javax.mail.internet.MimeBodyPart;

public class ZMimeBodyPart extends MimeBodyPart {
}
