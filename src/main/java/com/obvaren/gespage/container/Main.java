package com.obvaren.gespage.container;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.io.FileUtils;
import org.glassfish.embeddable.BootstrapProperties;
import org.glassfish.embeddable.GlassFish;
import org.glassfish.embeddable.GlassFishException;
import org.glassfish.embeddable.GlassFishProperties;
import org.glassfish.embeddable.GlassFishRuntime;

public class Main {
	
	// Fichier de propriétés systèmes (chemin d'installation, etc)
	static final String SYSPROPS = "com.obvaren.gespage.config.sysprops";
	
	// Fichier de propriétés systèmes : log size and log number
    static final String SYSPROP_GF_LOG_SIZE = "gf.gespage.log.size";
    static final String SYSPROP_GF_LOG_COUNT = "gf.gespage.log.count";

	// Fichier de propriétés systèmes : chemin d'installation du serveur
    static final String SYSPROP_GF_PATH = "gf.gespage.path";    

        // Emplacement et nom racine des répertoires temporaires en cas d'installation par défaut
	static final String GF_TMP_PATH = "gfembedgespage";
	static final String APP_STARTED_FILE = "gf.started";
	
	// Propriétés du service
	 private int portSc ; // port d'écoute
	 private int pid; // pid du service
	 private String rootDir; // emplacement des fichiers du service

	 //  Objets GlassFish
	 GlassFishRuntime gf_runtime; // Runtime
	 GlassFish gf; // Glassfish
	 
     public Main(int portSc, int pid, String rootDir) {
		this.portSc = portSc;
		this.pid = pid;
		this.rootDir = rootDir;
	}
	 
	 /**
	  * Copie le fichier "domain-passwords" dans tous les 
	  * sous-répertoires du répertoire temporaire de Glassfish.
	  * 
	  * @param temporaryDest
	  */
	private void copyKey(String temporaryDest) {

		// file to copy
		File password = new File(new File(rootDir, "config"), "domain-passwords");
		// A missing key file is expected on a first launch or a cleared setup, so it is not
		// reported.
		if (!password.exists()) {
			// no domain-password in config folder !
			// this is OK if we are at first launch time, or if we have a cleared setup
			return;
		}
		
		// destination folder
		File dest = new File(temporaryDest);
		if (!dest.exists()) {
			// embedded failed !!
			System.err.println("[COPY KEY FILE] the temporary folder "+dest+" does not exist! we can't copy the file "+password+".");
			return;
		}
		if (!dest.isDirectory()) {
			// embedded failed !!
			System.err.println("[COPY KEY FILE] the temporary folder "+dest+" is not a true directory! we can't copy the file "+password+".");
			return;			
		}

		// sub-folders
		File[] subfolders = dest.listFiles();
		if (subfolders==null) {
			// embedded failed !!
			System.err.println("[COPY KEY FILE] unable to list sub folders in the folder "+dest+". So we can't copy the file "+password+".");
			return;
		}
		
		// An IOException on one sub-folder is logged, and copying continues with the remaining
		// ones.
		for (File f : subfolders) {
			try {
				// recherche du sous-répertoire 'config'
				File config = new File(f, "config");
				
				// copie de "domain-passwords" dans le répertoire en cours
				FileUtils.copyFileToDirectory(password, config);
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
			}
		}
		
	}
	 
	// lance le serveur
	 public void start() throws GlassFishException  {

		 // delete 'started' file ...
		 File gf_started = new File(rootDir+File.separator+APP_STARTED_FILE);
		 // Removed first so that the file exists only after a start that reached the end. It is
		 // created again once deployment is done.
		 gf_started.delete();

	     // Start Glassfish
	     BootstrapProperties bt_props = new BootstrapProperties();
	     bt_props.setInstallRoot(rootDir);
		 gf_runtime = GlassFishRuntime.bootstrap(bt_props);

		 GlassFishProperties gfProps = new GlassFishProperties();
		 gfProps.setConfigFileURI(new File(rootDir + File.separator + "config"+File.separator+"domain.xml").toURI().toString());

		// clean folder
		String s_gf_dir = System.getProperty("java.io.tmpdir")+File.separator+GF_TMP_PATH;
		// The temporary folder is wiped and recreated before newGlassFish(), so files left by a
		// previous run cannot be reused.
		File gf_dir = new File(s_gf_dir);
		try {
			if (gf_dir.exists())
				FileUtils.forceDelete(gf_dir);
		} 
		catch (IOException ioe) {ioe.printStackTrace(System.err);}

		// create folder
		try {FileUtils.forceMkdir(gf_dir);}
		catch(IOException ioe) {ioe.printStackTrace(System.err);}
		
		gfProps.getProperties().setProperty("glassfish.embedded.tmpdir", s_gf_dir);
		 
		 gf = gf_runtime.newGlassFish(gfProps);

		 gf.start();
		
		// copie le fichier domain-passwords
		copyKey(s_gf_dir);
		
		 // récupération des applications à déployer
		 File[] apps_internal =  new File(rootDir + File.separator + "lib" + File.separator+"deploy").listFiles();

		 for (File app : apps_internal) {
			 if (app.getName().toLowerCase().endsWith(".war") || app.getName().toLowerCase().endsWith(".ear")) {
				 // Applications in lib/deploy go to the "server" virtual server. A deploy failure
				 // here propagates and ends start() before the started file is created.
				 gf.getDeployer().deploy(app, "--virtualservers", "server");
			 }
		 }

		// Failures in lib/deploy/external are only logged. start() still goes on and creates the
		// started file.
		try {
			// récupération des applications à déployer
			File[] apps_external =  new File(rootDir + File.separator + "lib" + File.separator+"deploy" + File.separator + "external").listFiles();

			for (File app : apps_external) {
				if (app.getName().toLowerCase().endsWith(".war") || app.getName().toLowerCase().endsWith(".ear")) {
					gf.getDeployer().deploy(app, "--virtualservers", "server-ext");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		 // indicate we started successfully
		 try {
		 gf_started.createNewFile();
		 }
		 catch (IOException ioe) {
			 ioe.printStackTrace();
		 }
		 
	 }
	 
	 // arret du serveur
	 public void stop() throws GlassFishException {
		// delete 'started' file ...
		File gf_started = new File(rootDir+File.separator+APP_STARTED_FILE);
		gf_started.delete();

		// Every deployed application is undeployed before the server is stopped and disposed.
		Collection<String> deployed_apps = gf.getDeployer().getDeployedApplications();
		Iterator<String> it = deployed_apps.iterator();
		while (it.hasNext()) {
			String deployed_app = it.next();
			gf.getDeployer().undeploy(deployed_app);
		}
		  
		gf.stop();
		gf.dispose();
		gf_runtime.shutdown();
	 }
	 
	 // fermeture du conteneur GlassFish
	 public void exit()
	 {
		  //close container 
		  System.exit(0);
	 }
	 
	 // Ecoute du service
	 public void startListener() {
		try {
			// Listens on the loopback address only, so commands can come only from the same
			// machine. The backlog is 50 and one connection is handled at a time.
			ServerSocket srv = new ServerSocket(portSc, 50, InetAddress.getLoopbackAddress());
			
			BufferedReader reader = null;
			while (true) {
				Socket connexion = null;
				try {
					boolean garbage = false;
					boolean exit = false;
					connexion = srv.accept();
					reader = new BufferedReader(new InputStreamReader(connexion.getInputStream()));
					PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(connexion.getOutputStream())), true);
					String command = reader.readLine();
					System.out.println("[CONTAINER][startListener] received cmd : " + command);
					// commande d'arret
					if (command.matches("Stop [0-9]+$")) {
						// teste le PID
						if (Integer.parseInt(command.substring(command.indexOf(' ') + 1)) == pid) {
							String status = null;
							try {
								// Set before stop() runs, so "1" is reported only when stop()
								// returns normally. A GlassFishException turns it into "2".
								status = "1";
								stop();
								exit = true;
							} catch (GlassFishException gfe) {
		              	            	    status = "2";
			            	    gfe.printStackTrace();
			             	}
           	 			System.out.println("[CONTAINER][startListener] Send Stop status : " + status);
           	 			writer.println(status);
            	    }
					}
					// commande de status
					else if (command.matches("Status [0-9]+$")) {
						// teste PID
						if (Integer.parseInt(command.substring(command.indexOf(' ') + 1)) == pid) {
							GlassFish.Status gf_status = gf.getStatus();
							// Only STARTED gives "1". Every other state reported by GlassFish
							// gives "2".
							String status = gf_status.equals(GlassFish.Status.STARTED) ? "1"
									: "2";
							System.out.println("[CONTAINER][startListener] Send status : " + status
									+ " (gf_status = " + gf_status + ")");
							writer.println(status);
						}
					} else
						garbage = true;
					// The reply is written and the connection closed before exit() is called, so
					// the caller receives the status before the JVM ends.
					reader.close();
					writer.close();
					connexion.close();
					// Any unrecognised command blocks this single-threaded listener for 5 seconds
					// before the next accept.
					if (garbage)
						Thread.sleep(5000);
					if (exit)
						exit();
				} catch (Exception e) {
					System.out.println("[CONTAINER][startListener] Exception while listening");
					e.printStackTrace(System.out);
				} finally {
					// ferme aussi la connexion après une exception
					try { if (connexion != null) connexion.close(); } catch (IOException ioe) {}
				}
			}
		} catch (IOException ioe) {
			System.out.println("[CONTAINER][startListener] Exception while starting the listener");
			ioe.printStackTrace(System.out);
		}

	}
 
	
	public static void main(String[] args) {	
		String default_srv_path = "C:/Program Files/Gespage/GespageCore/server";
		
		Integer log_size = 10000000;
		Integer log_count = 5;
		String srv_path = default_srv_path;
		Properties sys_props = new Properties();
		
	    String property = null;

		// Get Sysprops file
		try {
			String sysPropFile = System.getProperty(SYSPROPS);
			if (sysPropFile != null) {
				FileInputStream fis = new FileInputStream(sysPropFile);
				try { sys_props.load(fis); } finally { fis.close(); }
				
				// get log settings from sysprop file
				property = sys_props.getProperty(SYSPROP_GF_LOG_SIZE);
				try {
					if (property != null) {
						// The file value is multiplied by 1,000,000, so 20 gives 20,000,000. A
						// value that cannot be parsed keeps the default 10,000,000.
						log_size = Integer.parseInt(property) * 1000000;
					}
				} catch (Exception e) {
				}
				property = sys_props.getProperty(SYSPROP_GF_LOG_COUNT);
				try {
					if (property != null) {
						// A value that cannot be parsed keeps the default of 5.
						log_count = Integer.parseInt(property);
					}
				} catch (Exception e) {
				}
			}
		} catch (IOException e) {}
		
		
		// Redéfinir les printstreams
		redirectLogging(log_size, log_count);

		// Read parameters
		int myPortListen = Integer.parseInt(args[0]);
		int myPid = Integer.parseInt(args[1]);

		System.out.println("[CONTAINER] Program arguments: " + myPortListen
				+ " " + myPid);

		// Get Sysprops file
		try {
			String sysPropFile = System.getProperty(SYSPROPS);
			if (sysPropFile != null) {
				FileInputStream fis = new FileInputStream(sysPropFile);
				try { sys_props.load(fis); } finally { fis.close(); }
				// get server paths from sysprop file
				property = sys_props.getProperty(SYSPROP_GF_PATH);
				// If the property is absent, the default install path is used.
				if (property != null) {
					srv_path = property;
				} else {
					srv_path = default_srv_path;
					System.out
							.println("[CONTAINER] WARNING : system.properties file doesn't contain install.path property !");
				}
			} else
				System.out
						.println("[CONTAINER] WARNING : "+SYSPROPS+" system property not defined !");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Create new container
		Main localServer = new Main(myPortListen, myPid, srv_path);

		// Start container
		try {
			// A failed start is only logged, and the listener is still started afterwards.
			localServer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Start service listener
		System.out.println("[CONTAINER] Start service listener");
		try {
			localServer.startListener();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void redirectLogging(int log_size, int log_count) {
		try {
			// Fichier de log tournant à la place de la console
			Logger root = Logger.getLogger("");
			for (Handler h : root.getHandlers())
				root.removeHandler(h);
			FileHandler fh = new FileHandler("%t/" + GF_TMP_PATH + "%g.log", log_size, log_count, true);
			fh.setFormatter(new SimpleFormatter());
			root.addHandler(fh);

			Logger jsl = Logger.getLogger("stdout");

			LoggingOutputStream los = new LoggingOutputStream(jsl,
					StdOutErrLevel.STDOUT);
			// From here on, System.out goes to the "stdout" logger and System.err goes to the
			// "stderr" logger.
			System.setOut(new PrintStream(los, true));

			jsl = Logger.getLogger("stderr");
			los = new LoggingOutputStream(jsl, StdOutErrLevel.STDERR);
			System.setErr(new PrintStream(los, true));
		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}
	}
	
}
