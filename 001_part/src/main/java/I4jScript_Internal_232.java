/*
 * UpgradeMysql4To51
 */

public class I4jScript_Internal_232 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * Runs the full offline database migration rather than a test run, with no initial wait;
     * success returns true, and a failure leads to the same quit-or-delete choice.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        // Sets the property before the first migration call, so both attempts use this
        // destination's conf/localconfig.xml.
        System.setProperty("lorlanix.config", context.getDestinationFile("conf/localconfig.xml").getAbsolutePath());
        String msg = null;
        try {
            new com.lorlanix.cs.db.DbOfflineMigration().run();
            return true;
	} catch (com.lorlanix.cs.db.DbExclusiveAccessException e) {
		// The five-second wait comes before the retry's try block, so an InterruptedException here
		// propagates out of eval.
		Thread.sleep(5000); // Small delay before retrying
	    	try {
			// Only a repeated exclusive-access failure is handled; other exceptions from this
			// retry escape eval uncaught.
			new com.lorlanix.cs.db.DbOfflineMigration().run();
			return true;
	    	} catch (com.lorlanix.cs.db.DbExclusiveAccessException ee) {
                // ask to QUIT for now.
                com.install4j.api.Util.showMessage(context.getMessage("installer.ErrPrevSvcRunning"), 2);
		return false;
	    }
        } catch (com.lorlanix.cs.db.DbNotFoundException e) {
            // Message keys map one-to-one to failure types; any other exception falls back to
            // ErrDatasetUnreusable.
            msg = context.getMessage("installer.ErrDatasetMissing");
        } catch (com.lorlanix.cs.db.DbDataCorruptedException e) {
            msg = context.getMessage("installer.ErrDatasetCorrupted");
        } catch (com.lorlanix.cs.db.DbUnsupportedVersionException e) {
            msg = context.getMessage("installer.ErrDatasetTooOld");
        } catch (com.lorlanix.cs.db.DbUpdateException e) {
            msg = context.getMessage("installer.ErrDatasetIncompat");
        } catch (Exception e) {
            msg = context.getMessage("installer.ErrDatasetUnreusable");
        }
        // ask what to do
        if (com.install4j.api.Util.showOptionDialog(msg,
            new String[] { context.getMessage("installer.Quit"),
                           context.getMessage("installer.DelDatasetContinue") },
                           2) != 1) {
            // Returns false unless the user picked option 1, the delete-dataset-and-continue
            // choice.
            return false;
        }
        // Setting keepUserData to false turns on the later conditions that test !keepUserData.
        context.setVariable("keepUserData", Boolean.FALSE);
        return true;

    }

    /**
     * Expects context then action and wraps the migration outcome.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
