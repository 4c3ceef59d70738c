package com.lorlanix.zimbrasync.data;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The application data of one synced item, as a command reads it from the device or sends it to
 * the device. Common to all classes are the item's categories, which are the tags of the mailbox
 * item.
 */
public abstract class MailboxAppData {

    /**
     * The categories to send or the ones the device sent; null when they are neither loaded from
     * an item nor sent by the device, so that the item's tags are left as they are.
     */
    protected List<String> categories;

    /**
     * Loads the categories to send from a mailbox item's tags. An item of another account's
     * mailbox (a shared item) carries that account's tags, which are not the user's categories.
     */
    public void addCategories(OperationContext octxt, Mailbox mbox, Object item) throws ServiceException {
        if (item instanceof MailItem && ((MailItem) item).getMailboxId() == mbox.getId()) {
            categories = new ArrayList<String>(Arrays.asList(((MailItem) item).getTags()));
        }
    }

    /**
     * Gives the mailbox item the categories the device sent, as its tags, when it sent any.
     *
     * @return the item's modified sequence after the change
     */
    public int saveMailItemCategories(OperationContext octxt, Mailbox mbox, int id, MailItem.Type type)
            throws ServiceException {
        MailItem item = mbox.getItemById(octxt, id, type);
        if (categories != null) {
            Set<String> wanted = new LinkedHashSet<String>(categories);
            for (String tag : item.getTags()) {
                if (!wanted.remove(tag)) {
                    mbox.alterTag(octxt, id, type, tag, false, null);
                }
            }
            for (String tag : wanted) {
                mbox.alterTag(octxt, id, type, tag, true, null);
            }
            item = mbox.getItemById(octxt, id, type);
        }
        return item.getModifiedSequence();
    }

    /**
     * At the start tag of the categories element (Categories in the namespace of the class), reads
     * each of its category elements and stops at its end tag.
     */
    public void parseCategories(BinaryParser parser, String nameSpace, String categoryName)
            throws BinaryCodecException, IOException {
        categories = new ArrayList<String>();
        if (parser.isEmptyElementTag()) {
            parser.closeTag();
            return;
        }
        // 2 is a start tag
        while (parser.next() == 2) {
            if (categoryName.equals(parser.getName()) && nameSpace.equals(parser.getNamespace())) {
                String category = parser.nextText();
                if (category.length() > 0) {
                    categories.add(category);
                }
            } else {
                parser.skipUnknownElement();
            }
        }
    }

    /**
     * Writes the categories, an empty element when there are none; nothing when none were loaded.
     */
    public void encodeCategories(BinarySerializer serializer, String nameSpace, String categoriesName,
            String categoryName) throws BinaryCodecException, IOException {
        if (categories == null) {
            return;
        }
        if (categories.isEmpty()) {
            serializer.emptyElement(nameSpace, categoriesName);
            return;
        }
        serializer.openTag(nameSpace, categoriesName);
        for (String category : categories) {
            serializer.textElement(nameSpace, categoryName, category);
        }
        serializer.closeTag();
    }
}
