/*
 * UpgradeMysql4To5
 */

public class I4jScript_Internal_224 extends com.install4j.runtime.installer.helper.Script
{
    /**
     * Test-runs the offline database migration against the destination's localconfig.xml; returns
     * true on success or when the user chooses to delete the dataset and continue, and false when
     * the user quits.
     */
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception
    {
        // Sets the property to the absolute path of conf/localconfig.xml under the destination
        // before either migration attempt.
        System.setProperty("lorlanix.config", context.getDestinationFile("conf/localconfig.xml").getAbsolutePath());
        String msg = null;
        try {
            // Waits two seconds before the first attempt.
            Thread.sleep(2000);
            new com.lorlanix.cs.db.DbOfflineMigration().testRun();
            return true;
	} catch (com.lorlanix.cs.db.DbExclusiveAccessException e) {
	    // After an exclusive-access failure, waits five more seconds and tries once more; a second
	    // such failure only shows ErrPrevSvcRunning and returns false, with no delete option.
	    try {
	    	Thread.sleep(5000); // Small delay before retrying
		// Any other exception thrown here escapes eval, because the sibling catch clauses below do
		// not cover code inside this handler.
		new com.lorlanix.cs.db.DbOfflineMigration().testRun();
		return true;
	    } catch (com.lorlanix.cs.db.DbExclusiveAccessException ee) {
                // ask to QUIT for now.
                com.install4j.api.Util.showMessage(context.getMessage("installer.ErrPrevSvcRunning"), 2);
		return false;
	    }
        } catch (com.lorlanix.cs.db.DbNotFoundException e) {
            // Each recognised failure type selects its own message key; any other exception falls
            // back to ErrDatasetUnreusable.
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
            // Option 1 is the delete-and-continue button; any other result, including 0 for Quit,
            // returns false.
            return false;
        }
        // Clearing keepUserData is what the later Upgrade and InitProvVals conditions test to
        // choose the fresh-data path.
        context.setVariable("keepUserData", Boolean.FALSE);
        return true;

    }

    /**
     * Casts context and action in that order and wraps the outcome.
     */
    protected Object evaluate(Object[] objects) throws Exception
    {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) objects[0], (com.install4j.api.actions.InstallAction) objects[1]));
    }
}
