/*
 * Runs the installed db/derbyij.sql script through Derby's ij tool after pointing a system
 * property at the installed conf/localconfig.xml, and reports success as true or failure through
 * the shared error flag.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

import org.apache.derby.tools.ij;

public class I4jScript_Internal_244 extends Script {
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // This runs before the try block, so an exception here propagates out of eval rather than
        // setting the error flag.
        System.setProperty("lorlanix.config", context.getDestinationFile("conf/localconfig.xml").getAbsolutePath());
        try {
        // runs the database setup script through the Derby ij tool
        File installzimbra = context.getDestinationFile("db"+File.separator+"derbyij.sql");
        String[] args = new String[1];
        args[0] = installzimbra.getAbsolutePath();
        ij.main(args);
        return true;
        } catch (Exception e) {
            // Any exception while resolving the script or running ij ends here, and the flag set
            // here is what the isErrorOccurred conditions read.
            context.setErrorOccurred(true);
            return false;
        }
    }

    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0], (InstallAction)__args_[1]));
    }
}
