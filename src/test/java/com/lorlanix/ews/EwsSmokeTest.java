package com.lorlanix.ews;

import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;

import org.junit.Test;

public class EwsSmokeTest {

    @Test
    public void getFolder() throws Exception {
        EwsTestSupport.start();
        Account account = EwsTestSupport.account("smoke");
        String answer = EwsTestSupport.call(account, "<m:GetFolder><m:FolderShape><t:BaseShape>Default</t:BaseShape></m:FolderShape>"
                + "<m:FolderIds><t:DistinguishedFolderId Id=\"inbox\"/></m:FolderIds></m:GetFolder>");
        assertTrue(answer, answer.contains("Inbox"));
    }
}
