/*
 * Creates Windows shortcuts that start the installed prism.exe with the web app folder, override
 * file and profile folder as arguments. A Start Menu link is always made, and a desktop link only
 * when createDesktopLinkAction is true. Any failure surfaces as an exception; otherwise it returns
 * true.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_249 extends Script {
    private boolean eval(InstallerContext __context_, InstallAction __action_) throws Exception {
                File prism = __context_.getDestinationFile("win32/prism/prism.exe");
                File ico = __context_.getDestinationFile("win32/launcher_32x32.ico");
                File webapp = __context_.getDestinationFile("zdesktop.webapp");
                File override = __context_.getDestinationFile("zdesktop.webapp/override.ini");                
                File profile = __context_.getDestinationFile("profile");
                
		// With the destination at C:\App this yields -webapp C:\App\zdesktop.webapp -override
		// C:\App\zdesktop.webapp\override.ini -profile C:\App\profile.
		String args = "-webapp " +
                              webapp.getCanonicalPath() + " " +
                              "-override " +
                              override.getCanonicalPath() + " " +
                              "-profile " +
                              profile.getCanonicalPath();

		// Both shortcuts use the same link file name and differ only in the special folder they
		// are placed in.
		File desktop = new File(WinFileSystem.getSpecialFolder(SpecialFolder.DESKTOP, false), "Yahoo! Lorlanix Desktop.lnk");
		File startmenu = new File(WinFileSystem.getSpecialFolder(SpecialFolder.STARTMENU, false), "Yahoo! Lorlanix Desktop.lnk");

                WinFileSystem.createShellLink(startmenu, prism, ico, args, "Yahoo! Lorlanix Desktop");

                // The desktop link reuses the Start Menu link's target, icon, arguments and
                // description, so only its location differs.
                if (__context_.getBooleanVariable("createDesktopLinkAction")) {
                    WinFileSystem.createShellLink(desktop, prism, ico, args, "Yahoo! Lorlanix Desktop");
                }

		return true;                
    }

    protected Object evaluate(Object[] __args_) throws Exception {
	    return PrimitiveWrapper.wrap(eval((InstallerContext)__args_[0], (InstallAction)__args_[1]));
    }
}
