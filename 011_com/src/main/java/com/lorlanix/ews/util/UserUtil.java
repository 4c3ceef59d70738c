/*
 * Static helpers for an EWS-facing layer: joining addresses or strings into comma-separated text,
 * mapping an EWS delegate permission level to mailbox ACL rights, resolving a grantee name to a
 * directory entry, and announcing and mounting a folder share. sendShareNotification fills share
 * details from the grantor's folder and passes them to generateShareNotification for the MIME
 * message. It sends that message from the grantor's mailbox and only then creates a mountpoint in
 * the grantee's mailbox. createCategory writes mailbox tags as a categories XML document, using
 * the two factory helpers at the end for DOM building and output.
 */
package com.lorlanix.ews.util;

import com.microsoft.schemas.exchange.services._2006.types.DelegateFolderPermissionLevelType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.mime.shim.JavaMailInternetAddress;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.CharsetUtil;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.ShareInfo;
import com.lorlanix.cs.account.ShareInfoData;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.Tag;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.service.mail.FolderAction;
import com.lorlanix.cs.util.AccountUtil;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.soap.mail.message.SendShareNotificationRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserUtil {
	/**
	 * The private names are used only by createCategory; the colour and name attribute names are
	 * public, so other code can read the same attributes.
	 */
	private static final String EL_CATEGORY = "category";
	private static final String CAT_ATTR_GUID = "guid";
	private static final String CAT_ATTR_KEYBOARD_SHORTCUT = "keyboardShortcut";
	private static final String CAT_ATTR_RENAME_ON_FIRST_USE = "renameOnFirstUse";
	private static final String EL_CATEGORIES = "categories";
	public static final String CAT_ATTR_CLR = "color";
	public static final String CAT_ATTR_NAME = "name";

	/**
	 * Joins each address's email text with commas and no spaces, e.g. a@x and b@y give "a@x,b@y".
	 * An empty list gives an empty string, and a null list throws NullPointerException in the
	 * loop.
	 */
	public static String convertToCsvEmail(List<EmailAddressType> addrList) {
		String csvEmails = null;
		StringBuilder strBuilder = new StringBuilder();
		for (EmailAddressType email : addrList) {
			if (strBuilder.length() != 0) {
				strBuilder.append(",");
			}
			strBuilder.append(email.getEmailAddress());
		}
		csvEmails = strBuilder.toString();
		return csvEmails;
	}

	/**
	 * Same joining rule as convertToCsvEmail, over plain strings; e.g. [red, blue] gives
	 * "red,blue", and values are appended unquoted.
	 */
	public static String convertToCsvStrings(List<String> matchStrgList) {
		String csvStrings = null;
		StringBuilder strBuilder = new StringBuilder();
		for (String value : matchStrgList) {
			if (strBuilder.length() != 0) {
				strBuilder.append(",");
			}
			strBuilder.append(value);
		}
		csvStrings = strBuilder.toString();
		return csvStrings;
	}

	/**
	 * AUTHOR maps to "rwidxa", EDITOR to "rwidx" and REVIEWER to "r"; any other level, or null,
	 * adds no base rights. viewPrivate (optional in the request, null when absent) appends 'p', so REVIEWER with viewPrivate gives "rp".
	 */
	public static short mapToZGrantRights(DelegateFolderPermissionLevelType ewsAcl, Boolean viewPrivate)
			throws ServiceException {
		StringBuilder rights = new StringBuilder();
		if (ewsAcl == DelegateFolderPermissionLevelType.AUTHOR) {
			rights.append("rwidxa");
		} else if (ewsAcl == DelegateFolderPermissionLevelType.EDITOR) {
			rights.append("rwidx");
		} else if (ewsAcl == DelegateFolderPermissionLevelType.REVIEWER) {
			rights.append("r");
		}

		// add "view private item"
		if (Boolean.TRUE.equals(viewPrivate)) {
			rights.append('p');
		}
		// The letters are converted into the short rights value that grants carry, and it is
		// returned unchanged.
		short r = ACL.stringToRights(rights.toString());
		return r;
	}

	/**
	 * Looks up the account/group/domain etc. by using the LDAP namespace.
	 *
	 * Returns null for grantee types authuser, public, guest and key.
	 */
	public static NamedEntry lookupGranteeByName(String name, byte type) throws ServiceException {
		if (type == ACL.GRANTEE_AUTHUSER)
			return null;
		if (type == ACL.GRANTEE_GUEST)
			return null;
		if (type == ACL.GRANTEE_KEY)
			return null;
		if (type == ACL.GRANTEE_PUBLIC)
			return null;
		Provisioning prov = Provisioning.getInstance();
		Object o = null;
		// A null name skips every lookup and falls through to the not-found errors, so a null user
		// name ends in NO_SUCH_ACCOUNT(null).
		if (name != null) {
			switch (type) {
			case ACL.GRANTEE_USER:
				o = FolderAction.lookupEmailAddress(name);
				break;
			case ACL.GRANTEE_GROUP:
				o = prov.getGroup(Key.DistributionListBy.name, name);
				break;
			case ACL.GRANTEE_COS:
				o = prov.get(Key.CosBy.name, name);
				break;
			case ACL.GRANTEE_DOMAIN:
				o = prov.get(Key.DomainBy.name, name);
				break;
			}
		}
		// found it
		if (o != null) {
			return (NamedEntry) o;
		}
		// not found, throw exception with best guess about what the user meant
		// to do :)
		switch (type) {
		case ACL.GRANTEE_USER:
			throw AccountServiceException.NO_SUCH_ACCOUNT(name);
		case ACL.GRANTEE_GROUP:
			throw AccountServiceException.NO_SUCH_DISTRIBUTION_LIST(name);
		case ACL.GRANTEE_COS:
			throw AccountServiceException.NO_SUCH_COS(name);
		case ACL.GRANTEE_DOMAIN:
			throw AccountServiceException.NO_SUCH_DOMAIN(name);
		}
		throw ServiceException.FAILURE("LDAP entry not found for " + name + " : " + type, null);
	}

	/**
	 * Sending comes before mounting, so an exception while building or sending the message leaves
	 * the grantee without a mountpoint.
	 */
	public static void sendShareNotification(ACL.Grant grant, MailItem folder, NamedEntry nentry, byte gtype, short r,
			Account acctGrantor, Mailbox mailboxGrantor) throws ServiceException, MessagingException {
		// send grant notification
		ShareInfoData sid = new ShareInfoData();

		sid.setGranteeDisplayName(nentry.getAttr(Provisioning.A_cn));
		sid.setGranteeId(nentry.getId());
		sid.setGranteeName(nentry.getName());
		sid.setGranteeType(gtype);
		sid.setPath(folder.getPath());
		sid.setFolderDefaultView(MailItem.Type.MESSAGE);
		sid.setItemUuid(folder.getUuid());
		sid.setItemId(folder.getId());
		sid.setRights(r);

		// The grantor is both owner and authenticated account below, so it supplies From, Sender,
		// locale and charset.
		sid.setOwnerAcctId(acctGrantor.getId());
		sid.setOwnerAcctEmail(acctGrantor.getMail());
		sid.setOwnerAcctDisplayName(acctGrantor.getAttr(Provisioning.A_displayName));

		OperationContext octxt = new OperationContext(mailboxGrantor);
		// null action == new share notification, recipient taken from the grantee
		MimeMessage mm = generateShareNotification(acctGrantor, acctGrantor, sid, "", null, null, null);
		mailboxGrantor.getMailSender().sendMimeMessage(octxt, mailboxGrantor, Boolean.valueOf(true), mm, null, null, null,
				null, false);
		// now mount the shared folder in grantee's mailbox
		Mailbox granteeMailbox = ItemUtil.getGrantorMailbox(nentry.getId());
		OperationContext ctxt = new OperationContext(granteeMailbox);

		// The name is the grantor's display name, or account name when none is set, plus "'s " and
		// the folder name; e.g. Team A and Inbox give "Team A's Inbox". The mount targets the
		// grantor's folder by account id, folder id and UUID.
		Mountpoint mpt = granteeMailbox.createMountpoint(ctxt, Mailbox.ID_FOLDER_USER_ROOT,
				(acctGrantor.getDisplayName() != null ? acctGrantor.getDisplayName() : acctGrantor.getName()) + "'s "
						+ folder.getName(), acctGrantor.getId(), folder.getId(),
				folder.getUuid(), folder.getType(), 0, (byte) 0, false);
		if (LorlanixLog.ews.isDebugEnabled()) {
			LorlanixLog.ews.debug(mpt.getName() + " has been successfully created.");
		}
	}

	/**
	 * Builds but does not send the message. Recipients come from internlaRecipients when non-null,
	 * else externalRecipient, else the grantee name in sid; passing both trips the assert when
	 * assertions are enabled.
	 */
	public static MimeMessage generateShareNotification(Account authAccount, Account ownerAccount, ShareInfoData sid,
			String notes, SendShareNotificationRequest.Action action, Collection<String> internlaRecipients,
			String externalRecipient) throws ServiceException, MessagingException {
		Locale locale = authAccount.getLocale();

		// the charset is also used when encoding the subject header
		String charset = authAccount.getAttr(Provisioning.A_lorlanixPrefMailDefaultCharset,
				"utf-8");
		MimeMessage mm = new Mime.FixedMimeMessage(JMSession.getSmtpSession(authAccount));

		// Subject line is the action subject followed by the shared-by text
		L10nUtil.MsgKey subjectKey;
		// A null action uses the same subject as the default branch; e.g. revoke selects
		// shareRevokeSubject, and any action without its own case gets shareNotifSubject.
		if (action == null) {
			subjectKey = L10nUtil.MsgKey.shareNotifSubject;
		} else {
			switch (action) {
			case edit:
				subjectKey = L10nUtil.MsgKey.shareModifySubject;
				break;
			case revoke:
				subjectKey = L10nUtil.MsgKey.shareRevokeSubject;
				break;
			case expire:
				subjectKey = L10nUtil.MsgKey.shareExpireSubject;
				break;
			default:
				subjectKey = L10nUtil.MsgKey.shareNotifSubject;
				break;
			}
		}
		String subject = L10nUtil.getMessage(subjectKey, locale);
		String ownerAcctDisplayName = ownerAccount.getDisplayName();
		if (ownerAcctDisplayName == null) {
			ownerAcctDisplayName = ownerAccount.getName();
		}
		subject = subject + L10nUtil.getMessage(L10nUtil.MsgKey.sharedBySubject, locale, sid.getName(),
				ownerAcctDisplayName);
		mm.setSubject(subject, CharsetUtil.checkCharset(subject, charset));

		mm.setSentDate(new Date());
		mm.setFrom(AccountUtil.getFriendlyEmailAddress(ownerAccount));
		// add the authenticated account as SENDER.
		mm.setSender(AccountUtil.getFriendlyEmailAddress(authAccount));

		// An invalid internal address is logged and skipped, so the rest still get the message. An
		// invalid external or grantee address below throws AddressException out of the method.
		if (internlaRecipients != null) {
			assert (externalRecipient == null);
			// sending to multiple recipients
			for (String recipient : internlaRecipients) {
				try {
					mm.addRecipient(Message.RecipientType.TO, new JavaMailInternetAddress(recipient));
				} catch (AddressException e) {
					LorlanixLog.ews.warn("Ignoring error while sending share notification to " + recipient, e);
				}
			}
		} else {
			if (externalRecipient != null) {
				mm.setRecipient(Message.RecipientType.TO, new JavaMailInternetAddress(externalRecipient));
			} else {
				String recipient = sid.getGranteeName();
				mm.setRecipient(Message.RecipientType.TO, new JavaMailInternetAddress(recipient));
			}
		}

		MimeMultipart mmp = ShareInfo.NotificationSender.genNotifBody(sid, notes, locale, action, externalRecipient);
		mm.setContent(mmp);

		// saveChanges brings the headers in line with the content before the debug dump writes the
		// message out.
		mm.saveChanges();

		if (LorlanixLog.ews.isDebugEnabled()) {
			try {
				// Debug only: the whole message is serialized into memory and logged, and a
				// failure here is logged without stopping the return.
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				mm.writeTo(buf);
				String mmDump = new String(buf.toByteArray());
				LorlanixLog.ews.debug("********\n" + mmDump);
			} catch (MessagingException e) {
				LorlanixLog.ews.debug("failed log debug share notification message", e);
			} catch (IOException e) {
				LorlanixLog.ews.debug("failed log debug share notification message", e);
			}
		}
		return mm;
	}

	/**
	 * Emits one category element per tag, in list order; an empty list yields just the root
	 * element. A configuration error is logged and null is returned, so callers must handle null.
	 */
	public static String createCategory(List<Tag> tags) {
		String catgXml = null;
		try {
			DocumentBuilder docBuilder = makeDocumentBuilderFactory().newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element catgsElement = doc.createElement(EL_CATEGORIES);
			catgsElement.setAttribute("xmlns", "CategoryList.xsd");
			EwsCategoryMapper ewsCatg = EwsCategoryMapper.getInstance();
			Map<String, Integer> ewscatgMap = ewsCatg.getZtoEwsCategoryColor();
			for (Tag tag : tags) {
				Element category = doc.createElement(EL_CATEGORY);
				category.setAttribute(CAT_ATTR_RENAME_ON_FIRST_USE, "1");
				category.setAttribute(CAT_ATTR_NAME, tag.getName());
				// A tag with no entry in the mapper's colour map gets -1; a mapped tag's number is
				// written as decimal text.
				int color = -1;
				if (ewscatgMap.get(tag.getName()) != null) {
					color = ewscatgMap.get(tag.getName());
				}
				category.setAttribute(CAT_ATTR_CLR, color + "");
				category.setAttribute(CAT_ATTR_KEYBOARD_SHORTCUT, "0");
				// A new random GUID is made on every call, so the same tags produce different XML
				// each time.
				category.setAttribute(CAT_ATTR_GUID, "{" + UUID.randomUUID() + "}");
				catgsElement.appendChild(category);
			}
			doc.appendChild(catgsElement);
			StringWriter out = new StringWriter();
			TransformerFactory tf = makeTransformerFactory();
			Transformer transformer = tf.newTransformer();
			// Output is indented and keeps the XML declaration; because it goes to a StringWriter,
			// the declared UTF-8 only labels the text.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			catgXml = out.toString();
		} catch (ParserConfigurationException | TransformerException e) {
			LorlanixLog.ews.errorQuietly("Error building category xml", e);
		}
		return catgXml;
	}
	
    /**
     * setFeature throws ParserConfigurationException if the JAXP implementation lacks one of these
     * features, so the caller gets that exception rather than a partly configured factory.
     */
    public static DocumentBuilderFactory makeDocumentBuilderFactory()
            throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Do not allow DocType
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        // Disable access to external general entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);

        // Disable access to external parameter entities
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // Disable external DTD loading
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        // Processing secure
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        return dbf;
    }

    /**
     * tf.setAttribute throws IllegalArgumentException if the implementation does not recognise an
     * attribute; both are set before createCategory makes its transformer.
     */
    public static TransformerFactory makeTransformerFactory() {
        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return tf;
    }

}
