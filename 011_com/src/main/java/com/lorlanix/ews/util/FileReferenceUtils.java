package com.lorlanix.ews.util;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.MPartInfo;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.mime.ParsedMessageOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

/**
 * Builds and resolves file references naming an attachment in a message. Two forms are read: a
 * cookie followed by msgId, "/" and URL-encoded part info, and the plain "msgId/partNum".
 */
public class FileReferenceUtils
{
	private static final String FILE_REFERENCE_MAGIC_COOKIE_1 = "zS12HbC";
	private static final String FILE_REFERENCE_MAGIC_COOKIE_2 = "zS12IbC";
	/**
	 * Both cookies are 7 characters long. This length is used to strip the cookie, so any new
	 * cookie must keep it.
	 */
	private static final int FILE_REFERENCE_MAGIC_COOKIE_LEN = 7;
	/**
	 * New references are always written with cookie 2. Cookie 1 is still read so references built
	 * in the first format keep resolving.
	 */
	private static final String FILE_REFERENCE_MAGIC_COOKIE_CURR =
			FILE_REFERENCE_MAGIC_COOKIE_2;

	/** Builds and returns a string based on the attachment properties
	 * for a FileReference URL. First version.
	 * @param part MPartInfo indicating a specific attachment
	 * @return string built from the attachment properties
	 */
	private static String getMPartInfoString_1(MPartInfo part)
	{
		// Version 1 lower-cases the filename, while version 2 keeps its case. The fields are
		// joined without separators. Changing either builder stops existing references made with
		// that cookie from matching.
		StringBuilder sb = new StringBuilder();
		sb.append(part.getPartName());
		sb.append(part.getSize());
		sb.append(part.getDisposition());
		sb.append(part.getFilename().toLowerCase());
		sb.append(part.getPartNum());
		return sb.toString();
	}

	/** Builds and returns a string based on the attachment properties
	 * for a FileReference URL. Second version.
	 * @param part MPartInfo indicating a specific attachment
	 * @return string built from the attachment properties
	 */
	private static String getMPartInfoString_2(MPartInfo part)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(part.getPartName());
		sb.append(part.getSize());
		sb.append(part.getDisposition());
		sb.append(part.getFilename());
		sb.append(part.getPartNum());
		return sb.toString();
	}

	/** Builds and returns a string based on the attachment properties
	 * for a FileReference URL.
	 * @param part MPartInfo indicating a specific attachment
	 * @param cookie unique identifying cookie embedded in the FileReference
	 * @return string built from the attachment properties, null on error
	 */
	private static String getMPartInfoString(MPartInfo part, String cookie)
	{
		// An unknown cookie gives null, which never equals the decoded part string, so no part
		// matches.
		if (cookie.equals(FILE_REFERENCE_MAGIC_COOKIE_1))
			return getMPartInfoString_1(part);
		else if (cookie.equals(FILE_REFERENCE_MAGIC_COOKIE_2))
			return getMPartInfoString_2(part);
		else
			return null;
	}

	/** Searches the fileReference string, checks whether it contains the known
	 * FileReference magic cookie, and returns it if so.
	 * @param fileReference meant to identify an attachment.
	 * @return FileReference magic cookie embedded in the string, null otherwise
	 */
	private static String getFileReferenceMagicCookie(String fileReference)
	{
		// The prefix check is case-sensitive.
		if (fileReference == null || fileReference.length() == 0)
			return null;
		else if (fileReference.startsWith(FILE_REFERENCE_MAGIC_COOKIE_1))
			return FILE_REFERENCE_MAGIC_COOKIE_1;
		else if (fileReference.startsWith(FILE_REFERENCE_MAGIC_COOKIE_2))
			return FILE_REFERENCE_MAGIC_COOKIE_2;
		else
			return null;
	}

	/** Searches the specified mailbox for a message matching the specified
	 * message id, then looks through its MIME parts for a part corresponding
	 * to the specified part number or part info string.
	 * @param mbox mailbox in which to look for the message
	 * @param octxt Operation Context
	 * @param fileReference meant to identify an attachment
	 * @return matching part, or null if no match was found
	 */
	public static MimePart getAttachmentPart(Mailbox mbox, OperationContext octxt, String fileReference)
			throws ServiceException
	{
		MimePart attachmentPart = null;
		int msgId, partNum = -1, slash = -1;
		String partStr = "", cookie;
		boolean newFormat = false;

		cookie = getFileReferenceMagicCookie(fileReference);
		if (cookie != null && cookie.length() > 0)
		{
			newFormat = true;
			// Strips the cookie; the rest is msgId "/" part info. Without a slash, substring
			// throws StringIndexOutOfBoundsException; a non-numeric msgId throws
			// NumberFormatException.
			String reference = fileReference.substring(FILE_REFERENCE_MAGIC_COOKIE_LEN);
			slash = reference.indexOf('/');
			msgId = Integer.parseInt(reference.substring(0, slash));
			partStr = reference.substring(slash + 1);
			// The part info is URL-decoded before it is compared with the string rebuilt from each
			// part.
			partStr = decodeAttachmentPart(partStr);
		}
		else
		{
			// Plain form: both numbers must parse. A missing slash or a non-number throws a
			// runtime exception, not ServiceException.
			slash = fileReference.indexOf('/');
			msgId = Integer.parseInt(fileReference.substring(0, slash));
			partNum = Integer.parseInt(fileReference.substring(slash + 1));
		}

		Message msg = mbox.getMessageById(octxt, msgId);
		MimeMessage mm = msg.getMimeMessage(false);

		ParsedMessageOptions opt = new ParsedMessageOptions()
				.setContent(mm)
				.setAttachmentIndexing(mbox.attachmentsIndexingEnabled())
				.setSize(msg.getSize())
				.setDigest(msg.getDigest());
		ParsedMessage pm = new ParsedMessage(opt);

		List<MPartInfo> parts = pm.getMessageParts();
		// Only top-level or inline attachments are candidates, and the first match wins.
		if (pm.hasAttachments() || ItemUtil.hasInlineAttachments(parts))
		{
			for (MPartInfo part : parts)
			{
				if (!part.isTopLevelAttachment() && !ItemUtil.isInlineAttachment(part))
					continue;
				if (newFormat)
				{
					if (partStr.equals(getMPartInfoString(part, cookie)))
					{
						attachmentPart = part.getMimePart();
						break;
					}
				}
				else
				{
					// The plain form matches by part number alone.
					if (partNum == part.getPartNum())
					{
						attachmentPart = part.getMimePart();
						break;
					}
				}
			}
		}
		return attachmentPart;
	}

	/** Uses the specified item's properties to build a unique item id
	 * for a particular attachment (MIME part).
	 * @param msgId Message id of the containing message
	 * @param part MPart info of the attachment
	 * @return URL-encoded id of the part, formatted as cookie + msgId/partInfo
	 */
	public static String encodeAttachmentPart(int msgId, MPartInfo part) throws ServiceException
	{
		String fileReference = null;
		try
		{
			// Only the part info is URL-encoded, so the slash stays literal, e.g. cookie + "257/" +
			// encoded info.
			fileReference = FILE_REFERENCE_MAGIC_COOKIE_CURR + msgId + "/" + URLEncoder.encode(
							getMPartInfoString(part, FILE_REFERENCE_MAGIC_COOKIE_CURR),
					"UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw ServiceException.FAILURE("Unable to encode file reference url for attachment part "
					+ msgId + "/" + part.getPartNum() + " " + e.getMessage(), e);
		}
		return fileReference;
	}

	/** URL-decodes the passed-in attachment part string.
	 * @param fileReference URL-encoded part info of an attachment
	 * @return decoded part info
	 * @throws ServiceException if the string is null or empty, or cannot be decoded
	 */
	public static String decodeAttachmentPart(String fileReference) throws ServiceException
	{
		String partInfoDecoded = null;
		// Null or empty input is rejected with an exception rather than decoded.
		if (fileReference == null || fileReference.length() == 0)
			throw ServiceException.FAILURE("Invalid file reference", null);
		else
		{
			try
			{
				partInfoDecoded = URLDecoder.decode(fileReference, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw ServiceException.FAILURE("Unable to decode file reference " + fileReference, e);
			}
		}
		return partInfoDecoded;
	}
}
