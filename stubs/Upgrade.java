/*
 * Stand-in for the upgrader, bin/lib/upgrade.jar, for trying and testing the launcher. Run as
 * "upgrade.jar <package> [noApp]". If <package> is a com.brasavo.carpark*.jar file, it takes the
 * place of the com.brasavo.carpark*.jar files in <home>/plugins, under its own name, and the
 * success line is printed. Otherwise it says why it did nothing and exits with status 1.
 */
import java.io.File;
import java.nio.file.Files;

public class Upgrade {

	private static boolean isAppJar(File f) {
		return f.getName().startsWith("com.brasavo.carpark") && f.getName().endsWith(".jar");
	}

	public static void main(String[] args) throws Exception {
		File pkg = new File(args.length > 0 ? args[0] : "");
		if (!pkg.isFile() || !isAppJar(pkg)) {
			System.out.println("nothing upgraded: no com.brasavo.carpark*.jar file at " + pkg.getAbsolutePath());
			System.exit(1);
		}
		File jar = new File(Upgrade.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File plugins = new File(jar.getParentFile().getParentFile().getParentFile(), "plugins");
		for (File f : plugins.listFiles()) {
			if (isAppJar(f)) {
				f.delete();
			}
		}
		Files.copy(pkg.toPath(), new File(plugins, pkg.getName()).toPath());
		System.out.println("upgrade_success_resart_carpark");
	}
}
