/*
 * Builds the city list from a SAX stream of City elements with nested Server elements.
 * startElement appends a Group for each City and attaches each Server, as an Item, to the most
 * recent Group. endElement then publishes the finished list to MCUApplication.cityList when
 * CityList closes.
 */
package com.selravia.mcu;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.selravia.model.Group;
import com.selravia.model.Item;

class CityListParser extends DefaultHandler {
	final MyIntentService  service;
	ArrayList cities;
	/**
	 * Most recent City, which each Server attaches to, so every Server element must follow a City
	 * element.
	 */
	Group currentCity;
	
	CityListParser(MyIntentService service) {
		this.cities = new ArrayList();
		this.service = service;
	}
	
	
	@Override
	public void characters(char[] ch, int start, int length) {
		
	}


	@Override
	public void endElement(String uri, String localName, String name) {
		if (localName.equals("CityList")) {
			// The static field is assigned only on the closing CityList tag, so a stream that ends
			// before that tag leaves the field as it was.
			MCUApplication.cityList = this.cities;
		}
	}


	@Override
	public void startElement(String url, String tag, String name, Attributes attrs) {
		if (tag.equals("City")) {
			this.currentCity = new Group();
			this.currentCity.name = attrs.getValue("Name");
			this.cities.add(this.currentCity);
		} else if (tag.equals("Server")) {
			Item item = new Item(this.currentCity);
			item.address = attrs.getValue("Address");
			// Integer.parseInt throws NumberFormatException when Port is missing or is not a
			// decimal integer, and that exception leaves startElement.
			item.port = Integer.parseInt(attrs.getValue("Port"));
			item.name = attrs.getValue("Title");
			String s = attrs.getValue("EPID");
			if (s == null) {
				s = "system";
			}
			item.epid = s;
			// A missing FixAddress means true. Otherwise only "true", in any letter case,
			// sets fixAddress.
			s = attrs.getValue("FixAddress");
			if (s == null) {
				item.fixAddress = true;
			} else {
				item.fixAddress = Boolean.parseBoolean(s);
			}
			this.currentCity.items.add(item);
		}
	}
}
