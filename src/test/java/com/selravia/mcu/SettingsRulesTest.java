/*
 * Robolectric tests of ServerConfig and related parsing rules. They cover the XML form of a server
 * entry and its defaults, and the counting and indexing of stored entries after a removal. They
 * also check SeekBarPreference's default range, how ServerParamSettings maps stream types and
 * resolutions, and CityListParser's defaults. tearDown removes every server with index -1 and
 * clears the static city list, so no test sees entries or cities cached by another.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.preference.SeekBarPreference;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.mcu.settings.ServerConfig;
import com.selravia.mcu.settings.StreamType;
import com.selravia.model.Group;
import com.selravia.model.Item;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.device.Resolution;

/** Rules of the server entries: their stored XML, the stream type and resolution choices, the city list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
	final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ServerConfig.removeServer(ctx, -1);
		MCUApplication.cityList = null;
	}

	@Test
	public void serverEntryXml() {
		ServerConfig s = new ServerConfig(ctx);
		s.name = "Süd";
		s.address = "10.1.2.3";
		s.port = 8866;
		s.user = "u";
		s.epid = "e1";
		s.password = DeviceUtils.encodeBytes("pw");
		s.resolution = "D1/3";
		s.streamType = StreamType.HD;
		s.frameRate = 25;
		s.bitRate = 512;
		s.maxDelay = 300;
		s.algorithm = "MPEG4";
		s.fixAddress = true;
		s.p2p = true;
		// Printing, parsing the printed text and printing again must give the same text, so every
		// field that is written, including the non-ASCII name, is read back.
		assertEquals(s.toString(), ServerConfig.parseServer(ctx, s.toString()).toString());

		// what an entry leaves out, and a stream type no longer known
		ServerConfig r = ServerConfig.parseServer(ctx, "<Server Addr=\"h\" Port=\"1\" StreamType=\"SD\"/>");
		// The defaults are name "Server", both flags false, frame rate and bit rate 0, and max
		// delay 1000. The unknown stream type SD becomes TRANSCODE.
		assertEquals("Server false false 0 0 1000 TRANSCODE",
				r.name + " " + r.fixAddress + " " + r.p2p + " " + r.frameRate + " " + r.bitRate + " " + r.maxDelay + " " + r.streamType);

		// entries stored by an earlier run are read on demand; removing one keeps the others at their places
		ServerConfig.removeServer(ctx, -1); // as at a start
		for (String address : new String[] { "a", "b", "c" }) {
			s.address = address;
			// Entries are stored under the key "server_" plus the address; index 2 reads back as
			// c, so the three are indexed a, b, c.
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("server_" + address, s.toString()).commit();
		}
		assertEquals(3, ServerConfig.countServers(ctx));
		assertEquals("c", ServerConfig.getServer(ctx, 2).address);
		// After index 0 is removed, the remaining entries move down by one.
		ServerConfig.removeServer(ctx, 0);
		assertEquals("b", ServerConfig.getServer(ctx, 0).address);
		assertEquals("c", ServerConfig.getServer(ctx, 1).address);
	}

	/** A seek bar preference declared with only its min runs from there to the default max, 100. */
	@Test
	public void seekBarPreferenceRange() throws Exception {
		AttributeSet onlyMin = Robolectric.buildAttributeSet().addAttribute(R.attr.min, "10").build();
		SeekBarPreference pref = new SeekBarPreference(ctx, onlyMin);
		// Both fields are private and are read by reflection.
		Field min = SeekBarPreference.class.getDeclaredField("minValue"), max = SeekBarPreference.class.getDeclaredField("maxValue");
		min.setAccessible(true);
		max.setAccessible(true);
		assertEquals("10-100", min.get(pref) + "-" + max.get(pref));
	}

	@Test
	public void streamTypeAndResolutionChoices() {
		ServerConfig s = new ServerConfig(ctx);
		s.address = "h";
		s.port = 1;
		ServerConfig.addServer(ctx, s);
		// editing a server shows its stream type as an entry value, which maps back to the type
		for (StreamType t : StreamType.values()) {
			// streamType is changed on s without a save; the new ServerParamSettings for index 0
			// shows it in list_stream, and toStreamType must turn that value back into t.
			s.streamType = t;
			ServerParamSettings edit = Robolectric.buildActivity(ServerParamSettings.class,
					new Intent().putExtra("server_index", 0)).create().get();
			assertEquals(t, edit.toStreamType(PreferenceManager.getDefaultSharedPreferences(ctx).getString("list_stream", null)));
		}
		// every resolution choice names its own resolution on the wire
		Set<Resolution> named = new HashSet<>();
		for (String entry : ctx.getResources().getStringArray(R.array.resolution_entries)) {
			// add returns false for a repeat, so two entries naming the same resolution fail with
			// that entry as the message; a null result is caught by the check below.
			assertTrue(entry, named.add(Resolution.fromLabel(ServerConfig.toResolutionName(entry))));
		}
		assertFalse(named.contains(null));
	}

	@Test
	public void cityListDefaults() throws Exception {
		String xml = "<CityList><City Name=\"A\"><Server Address=\"a1\" Port=\"1\" Title=\"t\"/></City><City Name=\"B\">"
				+ "<Server Address=\"b1\" Port=\"2\" EPID=\"e\" FixAddress=\"FALSE\"/><Server Address=\"b2\" Port=\"3\" FixAddress=\"True\"/></City></CityList>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true); // as MyIntentService parses it
		XMLReader reader = factory.newSAXParser().getXMLReader();
		// The parser gets a null context and writes the parsed cities into MCUApplication.cityList
		// instead of returning them.
		reader.setContentHandler(new CityListParser(null));
		reader.parse(new InputSource(new StringReader(xml)));
		List<String> read = new ArrayList<>();
		for (Object city : MCUApplication.cityList) {
			for (Object o : ((Group) city).items) {
				Item i = (Item) o;
				read.add(city + ":" + i.address + " " + i.port + " " + i.epid + " " + i.fixAddress);
			}
		}
		// A missing EPID defaults to "system" and a missing FixAddress to true. FixAddress is read
		// regardless of case, so "FALSE" gives false and "True" gives true.
		assertEquals("[A:a1 1 system true, B:b1 2 e false, B:b2 3 system true]", read.toString());
	}
}
