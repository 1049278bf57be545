package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Object savedLicence;
	private String savedHome;

	@Before
	public void setUp()
	{
		// The entry under this key is taken out for the test; tearDown puts it back only if one
		// was there.
		savedLicence = MediaStreamBase.sinfo.remove("");
		// Bootstrap.main sets the server home for the whole JVM, so the earlier value is saved and
		// restored.
		savedHome = Bootstrap.getServerHome(2);
	}

	@After
	public void tearDown()
	{
		Bootstrap.setServerHome(savedHome);
		if (savedLicence != null)
			MediaStreamBase.sinfo.put("", savedLicence);
	}

	// the start with no licence key goes to the key prompt, which a hidden string stops (the key file's name,
	// RTMPRequestAdapter.fN of a blank string, throws NumberFormatException out of the start): no vhost is started
	// and Bootstrap.main does not go on to wait for a shutdown
	@Test
	public void startWithoutLicenceAsksForKeyAndStartsNothing() throws Exception
	{
		final File home = tmp.newFolder("home");
		File conf = new File(home, "conf");
		conf.mkdirs();
		write(new File(conf, "Server.xml"), "<Root></Root>");
		write(new File(conf, "VHosts.xml"), "<Root></Root>");

		List<?> vhostsBefore = VHostSingleton.getVHostNames();
		final Throwable[] thrown = new Throwable[1];
		// main runs on a daemon thread so that a start which blocks cannot hang the test run. join
		// waits at most 5 s.
		Thread main = new Thread()
		{
			public void run()
			{
				try
				{
					Bootstrap.main(new String[]{home.getPath()});
				}
				catch (Throwable t)
				{
					thrown[0] = t;
				}
			}
		};
		main.setDaemon(true);
		main.start();
		main.join(5000);
		assertFalse("Bootstrap.main must return when no key is accepted", main.isAlive());

		// the server home of the start is the one given; its settings answer from there
		assertEquals(home.getAbsolutePath(), Bootstrap.getServerHome(2));
		assertEquals(new File(conf, "VHosts.xml").getAbsolutePath(), Bootstrap.getVHostsXMLURL());

		// promptAndSaveLicenseKey was reached, and stopped there
		boolean prompted = false;
		// Only a throwable with promptAndSaveLicenseKey on its stack proves the prompt was
		// reached. A normal return leaves prompted false.
		if (thrown[0] != null)
			for (StackTraceElement frame : thrown[0].getStackTrace())
				prompted |= frame.getClassName().equals(ApplicationUtils.class.getName()) && frame.getMethodName().equals("promptAndSaveLicenseKey");
		assertTrue("the start must ask for a licence key: " + thrown[0], prompted);
		// Unchanged vhost names show that no vhost was started.
		assertEquals(vhostsBefore, VHostSingleton.getVHostNames());

		// a missing VHosts.xml gives no URL
		new File(conf, "VHosts.xml").delete();
		assertNull(Bootstrap.getVHostsXMLURL());
	}

	private static void write(File file, String text) throws Exception
	{
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}
}
