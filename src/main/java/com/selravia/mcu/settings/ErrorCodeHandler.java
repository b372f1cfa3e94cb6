/*
 * A SAX handler that fills ErrorMessages.messages from an error-code XML document. An ErrorCode
 * element with a Number attribute sets the current code, and one without that attribute sets
 * ErrorMessages.errorBase. Text inside a child element with the configured name becomes the
 * message for the current code. Ending either element clears its state, so text outside a matching
 * pair is ignored.
 */
package com.selravia.mcu.settings;

import junit.framework.Assert;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ErrorCodeHandler extends DefaultHandler {
	private final String elementName;
	private String errorNumber = null;
	private String inTargetElement = null;

	ErrorCodeHandler(String elementName) {
		this.elementName = elementName;
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if(inTargetElement != null){
			// 去掉错误码前两个字符后按 errorBase 进制解析，文本即为该错误码的消息
			Assert.assertNotNull(this.errorNumber);

			// For example, Number 0x1F with errorBase 16 stores the message under key 31.
			int errorNumber = Integer.parseInt(this.errorNumber.substring(2), ErrorMessages.errorBase);
			String message = new String(ch, start, length);
			ErrorMessages.messages.put(errorNumber, message);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equals("ErrorCode")) {
			this.errorNumber = null;
		} else if (localName.equals(elementName)) {
			this.inTargetElement = null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {
		/**
		 * 没有 Number 属性的 ErrorCode 元素给出解析错误码所用的基数
		 */
		if (localName.equals("ErrorCode")) {
			this.errorNumber = attributes.getValue("Number");
			if (this.errorNumber == null) {
				ErrorMessages.errorBase = Integer.parseInt(attributes.getValue("Integer"));
			}
		} else if (localName.equals(elementName)) {
			this.inTargetElement = localName;
		}
	}
}
