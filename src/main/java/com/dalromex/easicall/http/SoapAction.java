package com.dalromex.easicall.http;

import com.dalromex.easicall.features.recharge.RechargeAmount;
import com.dalromex.easicall.util.VersionManager;
import com.jalvatra.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One SOAP 1.1 call: where it goes, its SOAPAction and body element, and how its reply envelope is
 * read. SoapRequestAsyncTask sends it.
 */
public abstract class SoapAction {

	static final String NAMESPACE = "http://voipco.example/";

	protected abstract String getUrl();

	protected abstract String getSoapAction();

	/**
	 * The element that goes inside soap:Body.
	 */
	protected abstract String getBody();

	public abstract Object parseResponse(String response);

	String getEnvelope() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + getBody()
				+ "</soap:Body></soap:Envelope>";
	}

	/**
	 * The recharge amounts offered through in-app billing. The reply's body holds
	 * GetChargeAmountsResponse/GetChargeAmountsResult with one ChargeAmount element per row, each
	 * with an optional Amount (a number) and a Description; a row without Amount is a
	 * description-only row. parseResponse returns a RechargeAmount[], empty when the reply cannot
	 * be read.
	 */
	public static class ChargeAmountsSoapAction extends SoapAction {

		@Override
		protected String getUrl() {
			return VersionManager.VIPPIE_WEB_SERVER + "/recharge.asmx";
		}

		@Override
		protected String getSoapAction() {
			return NAMESPACE + "GetChargeAmounts";
		}

		@Override
		protected String getBody() {
			return "<GetChargeAmounts xmlns=\"" + NAMESPACE + "\"/>";
		}

		@Override
		public Object parseResponse(String response) {
			List<RechargeAmount> amounts = new ArrayList<RechargeAmount>();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				NodeList rows = factory.newDocumentBuilder().parse(new InputSource(new StringReader(response)))
						.getElementsByTagNameNS("*", "ChargeAmount");
				for (int i = 0; i < rows.getLength(); i++) {
					Element row = (Element) rows.item(i);
					String amount = childText(row, "Amount");
					String description = childText(row, "Description");
					amounts.add(new RechargeAmount(amount == null || amount.length() == 0 ? null : Double.valueOf(amount),
							description == null ? "" : description));
				}
			} catch (Exception e) {
				Log.e("ChargeAmountsSoapAction: unreadable reply", e);
				amounts.clear();
			}
			return amounts.toArray(new RechargeAmount[amounts.size()]);
		}

		private static String childText(Element parent, String name) {
			NodeList nodes = parent.getElementsByTagNameNS("*", name);
			return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
		}
	}
}
