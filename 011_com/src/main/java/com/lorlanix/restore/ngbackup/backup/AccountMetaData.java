/*
 * Loads and exposes one account's metadata from a backup tree. The constructor derives the account
 * directory and its account_info file from the backup root and account id. loadLatestAccountState
 * reads that file and keeps the latest state, and getAttribute and getAttributesJson read from the
 * kept state. The attribute getters need a successful load first, because before it the state is
 * null.
 */
package com.lorlanix.restore.ngbackup.backup;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.restore.ngbackup.common.AccountPathFactory;
import com.lorlanix.restore.ngbackup.common.SimpleAccountPathFactory;
import com.lorlanix.restore.ngbackup.common.util.JsonUtil;
import com.lorlanix.restore.ngbackup.validation.FileValidation;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AccountMetaData {
	private String accountId;
	private String email;
	private String backupPath;
	private String acctPath;
	private File file;
	private JSONObject currentState;
	private AccountPathFactory pathFactory;

	public AccountMetaData(String accountId, String backupPath) {
		this.pathFactory = new SimpleAccountPathFactory(backupPath, accountId);
		this.accountId = accountId;
		this.backupPath = backupPath;
		this.acctPath = pathFactory.getPath().toString();
		// With backup root /b and id x, acctPath is /b/accounts/x and file is
		// /b/accounts/x/account_info.
		this.file = pathFactory.getInfoPath().toFile();
	}

	public void loadLatestAccountState() throws ServiceException {
		try {
			// Validation checks the factory's info path while the read uses the file field, so
			// setFile changes what is read but not what is validated.
			FileValidation.validateFile(pathFactory.getInfoPath().toString());
			JSONArray jsonArray = JsonUtil.readJSONArray(file);
			this.currentState = JsonUtil.getLatestState(jsonArray);
		} catch (JSONException | IOException e) {
			throw ServiceException.PARSE_ERROR("Error in reading json file.", e);
		}

		// A readable file that yields no latest state is reported as a denied operation rather
		// than a parse error.
		if (this.currentState == null)
			throw ServiceException.OPERATION_DENIED("Unable to process meta data for acctPath " + acctPath);
	}

	/**
	 * Returns null for a missing key; a value that is not a string fails the cast.
	 */
	public String getAttribute(String key) {
		JSONObject accountInfo = getAttributesJson();
		return (String) accountInfo.get(key);
	}

	public JSONObject getAttributesJson() {
		return (JSONObject) getCurrentState().get("attrs");
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getBackupPath() {
		return backupPath;
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	public String getAcctPath() {
		return acctPath;
	}

	public void setAcctPath(String acctPath) {
		this.acctPath = acctPath;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public JSONObject getCurrentState() {
		return currentState;
	}

	public void setCurrentState(JSONObject currentState) {
		this.currentState = currentState;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public AccountPathFactory getPathFactory() {
		return pathFactory;
	}

	@Override
	public String toString() {
		return "AccountMetaData{" +
				"accountId='" + accountId + '\'' +
				", email='" + email + '\'' +
				", path='" + acctPath + '\'' +
				'}';
	}
}
