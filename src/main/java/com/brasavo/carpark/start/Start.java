/*
 * Launches the application as a child JVM and supervises it until it should stop. It resolves the
 * install home from where this class was loaded and rejects paths that contain spaces or non-ASCII
 * characters. It then reads conf/carpark.conf and picks a bundled JRE and heap sizes from physical
 * memory. Each loop pass starts the first matching jar under plugins, copies its merged output
 * into daily log files under local/logs, and watches for marker lines. A successful upgrade
 * through bin/lib/upgrade.jar or a restart marker makes the loop start the child again; otherwise
 * the launcher exits.
 */
package com.brasavo.carpark.start;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;

/**
 * carpark 应用启动入口
 */
public class Start {

	/**
	 * Cached home directory. It is set only once a path was resolved, so a null result from
	 * findHomeDir is not cached and is recomputed on the next call.
	 */
	private static File startupDir;

	/**
	 * Derives the home directory from this class's code source URL. For a jar it drops three path
	 * segments, e.g. file:/D:/carpark/bin/lib/start.jar gives file:/D:/carpark. For a directory it
	 * strips a trailing slash and a final /bin, then one more segment. Returns null when the
	 * protection domain, code source or location is missing.
	 */
	static File findHomeDir() {
		if (startupDir == null) {
			ProtectionDomain pd = Start.class.getProtectionDomain();
			if (pd == null) {
				return null;
			}
			CodeSource cs = pd.getCodeSource();
			if (cs == null) {
				return null;
			}
			URL url = cs.getLocation();
			if (url == null) {
				return null;
			}
			String result = url.toString();
			if (!result.endsWith(".jar")) {
				if (result.endsWith("/")) {
					result = result.substring(0, result.length() - 1);
				}
				if (result.endsWith("/bin")) {
					result = result.substring(0, result.lastIndexOf('/'));
				}
			} else {
				result = result.substring(0, result.lastIndexOf('/'));
				result = result.substring(0, result.lastIndexOf('/'));
			}
			result = result.substring(0, result.lastIndexOf('/'));
			if (result == null) {
				throw new RuntimeException("Can not find the app boot path.");
			}
			if (Character.isUpperCase(result.charAt(0))) {
				char[] chars = result.toCharArray();
				chars[0] = Character.toLowerCase(chars[0]);
				result = new String(chars);
			}
			// The string still carries its URL scheme, so it is parsed as a URI; a malformed one
			// is rethrown unchecked.
			try {
				startupDir = new File(new URI(result));
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		return startupDir;
	}

	/**
	 * Total physical memory in MB, read through reflection because the getter is not on the
	 * standard OperatingSystemMXBean interface. Any failure, including a missing method, yields 0,
	 * which getDefaultXmsX treats as unknown.
	 */
	private static long getTotalPhysicalMemorySizeM() {
		try {
			OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
			Method m = mxBean.getClass().getMethod("getTotalPhysicalMemorySize");
			if (!m.isAccessible()) {
				m.setAccessible(true);
			}
			long totalPhysicalMemorySize = (long) m.invoke(mxBean);
			return totalPhysicalMemorySize / (1024 * 1024);
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * Any error escaping the launch loop is printed and ends the JVM with status -1; a normal run
	 * ends through System.exit(0) inside start.
	 */
	public static void main(String[] args) {
		try {
			start(args);
		} catch (Throwable ex) {
			ex.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Returns the first file in plugins whose name starts with the package prefix and ends with
	 * .jar. Returns null if none match or the directory cannot be listed. listFiles gives no fixed
	 * order, so with several matches the pick is not defined.
	 */
	private static File findLaunchFile() {
		File file = new File(findHomeDir(), "plugins");
		File[] files = file.listFiles(new FileFilter() {
			String jar = ".jar";
			String prefix = "com.brasavo.carpark";

			@Override
			public boolean accept(File f) {
				if (f.getName().endsWith(jar) && f.getName().startsWith(prefix)) {
					return true;
				}
				return false;
			}
		});
		if (files != null && files.length > 0) {
			return files[0];
		}
		return null;
	}

	/**
	 * Maps physical memory in MB to {Xms, Xmx} in MB. Returns null when memory is unknown or at
	 * most 512 MB, so no heap flags are added. Bounds are inclusive: 2000 MB falls in the 2048
	 * band and gives 512/896, while 2049 MB gives 768/1024.
	 */
	private static int[] getDefaultXmsX() {
		long physicalM = getTotalPhysicalMemorySizeM();
		if (physicalM <= 0) {
			return null;
		}
		if (physicalM <= 512) {
			return null;
		}
		if (physicalM <= 1024) {
			return new int[] { 256, 512 };
		}
		if (physicalM <= 1536) {
			return new int[] { 256, 768 };
		}
		if (physicalM <= 2048) {
			return new int[] { 512, 896 };
		}
		if (physicalM <= 2560) {
			return new int[] { 768, 1024 };
		}
		if (physicalM <= 3072) {
			return new int[] { 768, 1280 };
		}
		// Above 3072 MB, a 32-bit JVM, or one that does not report its data model, stays at
		// 768/1280 whatever the memory.
		boolean os32 = System.getProperty("sun.arch.data.model", "32").equals("32");
		if (os32) {
			return new int[] { 768, 1280 };
		}
		if (physicalM <= 4096) {
			return new int[] { 768, 1536 };
		}
		if (physicalM <= 5000) {
			return new int[] { 1024, 1664 };
		}
		if (physicalM <= 6000) {
			return new int[] { 1024, 2048 };
		}
		if (physicalM <= 7000) {
			return new int[] { 1280, 2176 };
		}
		if (physicalM <= 8000) {
			return new int[] { 1536, 2432 };
		}
		if (physicalM <= 9000) {
			return new int[] { 1792, 2944 };
		}
		if (physicalM <= 10000) {
			return new int[] { 1920, 3072 };
		}
		if (physicalM <= 11000) {
			return new int[] { 2048, 3200 };
		}
		if (physicalM <= 12000) {
			return new int[] { 2048, 3318 };
		}
		if (physicalM <= 13000) {
			return new int[] { 2048, 3446 };
		}
		if (physicalM <= 14000) {
			return new int[] { 2176, 3574 };
		}
		if (physicalM <= 15000) {
			return new int[] { 2304, 3702 };
		}
		if (physicalM <= 16000) {
			return new int[] { 2432, 3830 };
		}
		// Anything above 16000 MB gets the largest pair.
		return new int[] { 2560, 3958 };
	}

	/**
	 * Puts a double quote before and after each run of spaces and returns strings without spaces
	 * unchanged. For example, my  app/x.jar becomes my"  "app/x.jar.
	 */
	private static String getBlankExePath(String s) {
		final char blank = ' ';
		int blankIndex = s.indexOf(blank);
		if (blankIndex != -1) {

			StringBuilder sbr = new StringBuilder(s.length() * 2);
			int beginIndex = -1;
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				if (ch == blank) {
					if (beginIndex == -1) {
						sbr.append('"');
						beginIndex = i;
					}
				} else {
					if (beginIndex != -1) {
						sbr.append('"');
						beginIndex = -1;
					}
				}
				sbr.append(ch);
			}
			return sbr.toString();
		}
		return s;
	}

	/**
	 * Validates the home path, loads settings, then runs the child in a loop. reStart starts true
	 * so the body runs at least once, and each pass clears it before deciding whether to go round
	 * again.
	 */
	private static void start(final String[] args) throws Exception {
		boolean reStart = true;
		boolean os32 = System.getProperty("sun.arch.data.model", "32").equals("32");

		String homeDir = findHomeDir().getAbsolutePath();
		String errMsg = null;

		// A path is rejected if it has spaces or non-ASCII characters. ISO-8859-1 encodes one byte
		// per character while UTF-8 uses two or more for anything above ASCII, so the byte counts
		// differ exactly when such a character is present.
		if (homeDir.indexOf(' ') != -1) {
			errMsg = new StringBuilder("软件安装/启动路径: \n").append(homeDir).append("\n 存在有空格的文件目录。")
					.append("\n请把安装文件拷贝或解压到没有空格的路径下。").append("\n 比如:D:\\carpark；D:\\carpark_123").toString();
		} else if (homeDir.getBytes("ISO-8859-1").length != homeDir.getBytes("UTF-8").length) {
			errMsg = new StringBuilder("软件安装/启动路径: \n").append(homeDir).append("\n 存在中文或其它字符目录。")
					.append("\n请把安装文件拷贝或解压到只有英文、数字的路径下。").append("\n 比如:D:\\carpark123；D:\\carpark 等").toString();
		}

		// A missing conf file leaves every setting at its default.
		Properties conf = new Properties();
		File confFile = new File(Start.findConfDir(), "carpark.conf");
		if (confFile.exists() && confFile.isFile()) {
			FileInputStream in = new FileInputStream(confFile);
			try {
				conf.load(in);
			} finally {
				in.close();
			}
		}

		// Only the exact value true, or an absent key, keeps the GUI. The flag also decides
		// whether a path error is shown in a dialog or thrown.
		boolean startGUI = "true".equals(conf.getProperty("startGui", "true"));
		if (errMsg != null && errMsg.length() > 0) {
			if (startGUI) {
				// The latch holds the main thread until the dialog's close callback runs, or until
				// showing the dialog fails. The launcher then exits with status 0 without starting
				// the child.
				CountDownLatch latch = new CountDownLatch(1);
				final String message = errMsg;
				SwingUtil.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							MacOptionDialog.showAlertDialog(null, "路径错误", message, new Runnable() {
								@Override
								public void run() {
									latch.countDown();
								}
							}, "关闭");
						} catch (Exception ex) {
							latch.countDown();
						}
					}
				});
				latch.await();
				System.exit(0);
				return;
			} else {
				throw new RuntimeException(errMsg);
			}
		}

		String Xms = conf.getProperty("Xms", "").trim();
		String Xmx = conf.getProperty("Xmx", "").trim();

		// The JRE follows the running JVM's data model: bin/jre32/bin or bin/jre64/bin under the
		// home directory.
		File javaBinDir = new File(findHomeDir(), new StringBuilder("bin/jre").append(os32 ? "32" : "64").append("/bin")
				.toString());
		final String javaExe = new StringBuilder(javaBinDir.getAbsolutePath()).append(File.separator).append("java")
				.toString();

		while (reStart) {
			reStart = false;
			File launchFile = findLaunchFile();
			if (launchFile == null || !launchFile.exists() || !launchFile.isFile()) {
				throw new Exception(new StringBuilder("com.brasavo.carpark_xxx.jar not found! path:")
						.append(launchFile == null ? new File(findHomeDir(), "plugins").getAbsolutePath()
								: launchFile.getAbsolutePath())
						.toString());
			}

			// If either size is empty and defaults are available, both are replaced. The computed
			// values then stay set, so later loop passes reuse them.
			if (Xms.length() == 0 || Xmx.length() == 0) {
				int[] sizes = getDefaultXmsX();
				if (sizes != null) {
					Xms = new StringBuilder().append(sizes[0]).append("m").toString();
					Xmx = new StringBuilder().append(sizes[1]).append("m").toString();
				}
			}

			// The command is one string that exec later splits on whitespace, so no single flag or
			// argument may contain a space. It has the form javaExe -Xms512m -Xmx896m -jar <jar>,
			// followed by the launcher's own arguments.
			StringBuilder _command = new StringBuilder(128).append(javaExe);
			// 设置虚拟机内存
			if (Xms.length() > 0) {
				_command.append(" -Xms").append(Xms);
			}
			if (Xmx.length() > 0) {
				_command.append(" -Xmx").append(Xmx);
			}
			_command.append(" -jar ").append(getBlankExePath(launchFile.getAbsolutePath()));
			if (args != null && args.length > 0) {
				for (String s : args) {
					_command.append(' ').append(s);
				}
			}
			String command = _command.toString();

			final String startUpdateRun = "startupdateprocesskip_";
			final String restartSystemStr = "restartSystemkipwovoegoodok";
			// One-element arrays let the reader thread hand results back; they are read only after
			// that thread is joined.
			final String[] startUpdate = new String[1];
			final boolean[] restartSystem = new boolean[1];

			// The child's stderr arrives on this same stream because exec merges the two.
			final Process p = exec(command);
			final InputStream stdout = p.getInputStream();
			try {
				// 读取子进程输出：识别升级/重启指令，并按天写入日志文件
				Thread readT = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Lines are decoded with the platform default charset; the loop ends
							// when the child closes its output.
							BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
							String s;
							long dayStart = 0;
							FileOutputStream out = null;
							try {
								Date d = new Date();
								Calendar cl = Calendar.getInstance();
								SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
								final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
								while ((s = br.readLine()) != null) {
									// A line starting with the update prefix stores the rest as
									// the upgrade argument, and the last such line wins. The
									// restart line must match exactly. Marker lines are still
									// logged like any other line.
									if (s.startsWith(startUpdateRun)) {
										startUpdate[0] = s.substring(startUpdateRun.length());
									} else if (s.equals(restartSystemStr)) {
										restartSystem[0] = true;
									}
									// The calendar is cut to local midnight, so dayStart changes
									// at most once a day, which closes the old log, prunes old
									// files and opens a new one. dayStart begins at 0, so the
									// first line always triggers this.
									d.setTime(System.currentTimeMillis());
									cl.setTime(d);
									cl.set(Calendar.SECOND, 0);
									cl.set(Calendar.MINUTE, 0);
									cl.set(Calendar.HOUR_OF_DAY, 0);
									cl.set(Calendar.MILLISECOND, 0);
									if (dayStart != cl.getTimeInMillis()) {
										dayStart = cl.getTimeInMillis();
										if (out != null) {
											try {
												try {
													out.close();
													out = null;
												} catch (Exception e) {
													out = null;
												}
											} catch (Throwable e) {
												out = null;
												throw e;
											}
										}
										File dir = findLogsDir();
										if (dir.isDirectory()) {
											// 删除历史日志
											// 最多保留7天日志
											int maxSaveDays = 7;
											// After this, cl holds midnight seven days back. A
											// systemout_<day>.log file is deleted when its day is
											// strictly earlier, so a file eight days old goes and
											// one seven days old stays. Names whose day does not
											// parse are kept.
											cl.add(Calendar.DAY_OF_YEAR, -maxSaveDays);
											File[] delFiles = dir.listFiles(new FileFilter() {
												@Override
												public boolean accept(File pathname) {
													if (pathname.isFile()) {
														try {
															String fn = pathname.getName();
															if (!fn.endsWith(".log")
																	|| !fn.startsWith("systemout")) {
																return false;
															}
															int underscoreIndex = fn.lastIndexOf('_');
															if (underscoreIndex == -1) {
																return false;
															}
															int dotIndex = fn.lastIndexOf('.');
															if (dotIndex == -1) {
																return false;
															}
															try {
																String dateStr = fn.substring(underscoreIndex + 1,
																		dotIndex);
																Date fileDate = dayFormat.parse(dateStr);
																if (fileDate.compareTo(cl.getTime()) < 0) {
																	return true;
																}
																return false;
															} catch (Exception e) {
															}
															return false;
														} catch (Exception e) {
														}
													}
													return false;
												}
											});
											if (delFiles != null) {
												for (File f : delFiles) {
													try {
														f.delete();
													} catch (Exception ex) {
													}
												}
											}
										}
									}
									// Opens systemout_<day>.log in append mode, so a restarted
									// child adds to the same day's file. If opening fails, this
									// line is not logged and the next line tries again.
									if (out == null) {
										try {
											String cd = dayFormat.format(d);
											StringBuilder fn = new StringBuilder(128).append("systemout")
													.append("_");
											fn.append(cd);
											fn.append(".log");
											out = new FileOutputStream(
													new File(findLogsDir(), fn.toString()), true);
										} catch (Exception e) {
										}
									}
									if (out != null) {
										try {
											// Each line gets a millisecond timestamp prefix and
											// the platform line separator and is written in the
											// default charset. A write failure closes the file, so
											// the next line reopens it.
											s = new StringBuilder(s.length() + 35).append(timeFormat.format(d))
													.append(':').append(' ').append(s).append(lineSeparator)
													.toString();
											out.write(s.getBytes());
										} catch (Exception ex) {
											try {
												try {
													out.close();
													out = null;
												} catch (Exception e) {
													out = null;
												}
											} catch (Throwable e) {
												out = null;
												throw e;
											}
										}
									}
								}
							} finally {
								if (out != null) {
									out.close();
								}
							}
						} catch (Exception ex) {
						}
					}
				});
				// waitFor followed by join ensures every output line, markers included, has been
				// read before the flags are checked. Errors here are ignored, and markers seen so
				// far still apply.
				readT.start();
				p.waitFor();
				readT.join();
			} catch (Exception ex) {
			}

			// The child has already ended here; closing the stream and calling destroy release its
			// handles.
			if (stdout != null) {
				try {
					stdout.close();
				} catch (Exception ex) {
				}

				try {
					p.destroy();
				} catch (Exception ex) {
				}
			}

			// The update argument is consumed once per pass. upgrade.jar receives it as its
			// argument, plus noApp when the GUI is disabled.
			if (startUpdate[0] != null && startUpdate[0].length() > 0) {
				final String fileName = startUpdate[0];
				startUpdate[0] = null;
				File libDir = new File(findHomeDir(), "bin/lib");
				if (!libDir.exists()) {
					libDir.mkdirs();
				}
				File exeUpdateJar = new File(libDir, "upgrade.jar");
				_command = new StringBuilder(128).append(javaExe);
				_command.append(" -jar ").append(getBlankExePath(exeUpdateJar.getAbsolutePath()));
				_command.append(' ').append(fileName);
				if (!startGUI) {
					_command.append(' ').append("noApp");
				}
				command = _command.toString();
				// Success is known only from an exact success line in the upgrade output, read as
				// UTF-8. Without that line, or if the upgrade fails to launch, this branch does
				// not restart the child.
				final boolean[] upgradeSuccess = new boolean[1];
				try {
					final Process process = exec(command);
					Thread waitT = new Thread(new Runnable() {
						@Override
						public void run() {
							InputStream stream = process.getInputStream();
							try {
								BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
								final String successLine = "upgrade_success_resart_carpark";
								String line;
								while ((line = br.readLine()) != null) {
									if (successLine.equals(line)) {
										upgradeSuccess[0] = true;
									}
								}
							} catch (IOException e1) {
							}
							try {
								stream.close();
							} catch (IOException e1) {
							}
							process.destroy();
						}
					});
					waitT.start();
					process.waitFor();
					waitT.join();
				} catch (Exception e) {
				}
				if (upgradeSuccess[0]) {
					reStart = true;
				}
			}
			// A restart marker restarts the child even when an upgrade ran and did not succeed.
			if (!reStart && restartSystem[0]) {
				reStart = true;
			}
		}
		// Reached once a pass ends with neither an upgrade success nor a restart marker.
		System.exit(0);
	}

	/**
	 * Returns home/conf, creating it if absent; mkdir makes only one level and its result is not
	 * checked.
	 */
	private static File findConfDir() {
		File conf = new File(findHomeDir(), "conf");
		if (!conf.exists() || !conf.isDirectory()) {
			conf.mkdir();
		}
		return conf;
	}

	/**
	 * Splits the command on whitespace with StringTokenizer, so quotes get no special treatment.
	 * Stderr is merged into stdout so a single reader drains both, and the child cannot block on a
	 * full stderr pipe.
	 */
	private static Process exec(String command) throws IOException {
		if (command.length() == 0) {
			throw new IllegalArgumentException("Empty command");
		}

		StringTokenizer st = new StringTokenizer(command);
		String[] cmdarray = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			cmdarray[i] = st.nextToken();
		}
		ProcessBuilder p = new ProcessBuilder(cmdarray);
		p.redirectErrorStream(true);
		return p.start();
	}

	/**
	 * Returns home/local, creating it if absent; findLogsDir relies on it existing.
	 */
	private static File findLocalDir() {
		File localDir = new File(findHomeDir(), "local");
		if (!localDir.exists() || !localDir.isDirectory()) {
			localDir.mkdir();
		}
		return localDir;
	}

	/**
	 * Returns home/local/logs, creating its parent first through findLocalDir.
	 */
	static File findLogsDir() {
		File logs = new File(findLocalDir(), "logs");
		if (!logs.exists() || !logs.isDirectory()) {
			logs.mkdir();
		}
		return logs;
	}

	/**
	 * Set once when the class is initialized and used to end every log line.
	 */
	static String lineSeparator = getLineSeparator();

	/**
	 * Reads line.separator through an internal JDK privileged action found by reflection. If that
	 * class or constructor is unavailable, it falls back to \n.
	 */
	private static String getLineSeparator() {
		try {
			final Class<?> c = Class.forName("sun.security.action.GetPropertyAction");
			final Constructor<?> co = c.getConstructor(String.class);

			Object obj = co.newInstance("line.separator");
			return AccessController.doPrivileged((PrivilegedAction<String>) obj);
		} catch (Exception ex) {
			return "\n";
		}
	}
}
