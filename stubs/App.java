/*
 * Stand-in for the car-park application, plugins/com.brasavo.carpark_*.jar, for trying and testing
 * the launcher. It prints "app <its jar's name> <its JVM input arguments> <its arguments>". Then,
 * if <home>/local/app-requests.txt exists, it prints each of its lines and deletes it: the file
 * stands in for a user who asks, once, for a restart or an upgrade. Then it exits.
 */
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;

public class App {

	public static void main(String[] args) throws Exception {
		File jar = new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		System.out.println(new StringBuilder("app ").append(jar.getName()).append(' ')
				.append(ManagementFactory.getRuntimeMXBean().getInputArguments()).append(' ')
				.append(Arrays.toString(args)).toString());
		File requests = new File(jar.getParentFile().getParentFile(), "local/app-requests.txt");
		if (requests.isFile()) {
			for (String line : Files.readAllLines(requests.toPath())) {
				System.out.println(line);
			}
			requests.delete();
		}
	}
}
