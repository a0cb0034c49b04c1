/*
 * Turns a parsed RLMI NOTIFY into a map of presence entries keyed by SIP user, together with the
 * list's fullState flag and version. parse reads those attributes from the application/rlmi+xml
 * part. For each resource in that part's list, handleResource asks handleInstance for the
 * application/pidf+xml part whose presence entity has the same user. A matching part becomes a
 * RlmiSinglePresenceInfo built from its basic, text and alc values, and a resource with no match
 * gets state 3. The content of the first text element is URL-encoded before each part is parsed as
 * XML, and handleInstance decodes it again.
 */
package com.dalromex.easicall.rlmi;

import com.dalromex.easicall.util.XmlUtils;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RlmiPresenceInfo {
    
    private boolean mFullState;
    private int mVersion;
    private Map<String, ISipPresenceManager.PresenceInfo> mPresences;
    
    public static final String CONTENT_TYPE_RLMI_XML = "application/rlmi+xml";
    public static final String CONTENT_TYPE_PIDF_XML = "application/pidf+xml";

    public RlmiPresenceInfo(boolean fullState, int version, Map<String, ISipPresenceManager.PresenceInfo> presences) {
        mFullState = fullState;
        mVersion = version;
        mPresences = presences;
    }

    public boolean isFullState() {
        return mFullState;
    }

    public int getVersion() {
        return mVersion;
    }

    public Map<String, ISipPresenceManager.PresenceInfo> getPresenceInfoMap() {
        return mPresences;
    }

    /**
     * fullState false and version 1 stay in force when there is no rlmi+xml part or parsing fails
     * before they are read. Each rlmi+xml part overwrites both values and adds to the same map, so
     * with several such parts the last one wins. A failure in one part is logged and that part is
     * skipped, but values and entries set before the failure remain.
     */
    public static RlmiPresenceInfo parse(RlmiNotify notify) {

        boolean fullState = false;
        int version = 1;
        Map<String, ISipPresenceManager.PresenceInfo> map = new HashMap<>();

        for (int i = 0; i < notify.getChunksCount(); i++) {
            RlmiNotify.Chunk chunk = notify.getChunk(i);
            if (hasRlmiXmlContentType(chunk)) {
                try {
                    String body = crapyFixNotEscapedSpecialCaracters(chunk.getBody());
                    Document doc = XmlUtils.createDocument(body);
                    Element listNode = (Element)doc.getElementsByTagName("list").item(0);
                    Node fullStateNode = listNode.getAttributes().getNamedItem("fullState");
                    fullState = Boolean.parseBoolean(fullStateNode.getNodeValue());
                    Node versionNode = listNode.getAttributes().getNamedItem("version");
                    version = Integer.parseInt(versionNode.getNodeValue());
                    handleAsRlmiXmlDocument(notify, listNode, map);

                } catch (Exception e) {
                    Log.w("Erro while parsing chunk body: " + e);
                }
            }
        }

        return new RlmiPresenceInfo(fullState, version, map);
    }
    
    // URL-encodes the content of the first <text> element, which the server sends unescaped
    private static String crapyFixNotEscapedSpecialCaracters(String body) {
        // Adding the tag length 6 puts start just past "<text>", so "<text>a b</text>" becomes
        // "<text>a+b</text>". With neither tag present, start is 5 and end is -1, and the body is
        // returned unchanged.
        int start = body.indexOf("<text>") + 6;
        int end = body.indexOf("</text>");

        if (start <= end) {
            try {
                String presence = body.substring(start, end);
                String newPresence = URLEncoder.encode(presence, "UTF-8");
                body = body.substring(0, start) + newPresence + body.substring(end);
            } catch (Exception e) {
                Log.e("RlmiPresenceInfo: error crapy fixing presence ", e);
            }
        }
        return body;
    }

    /**
     * startsWith lets parameters follow the type, so "application/rlmi+xml;charset=UTF-8" also
     * matches.
     */
    private static boolean hasRlmiXmlContentType(RlmiNotify.Chunk chunk) {
        String contentType = chunk.getContentType();
        return contentType != null && contentType.startsWith(CONTENT_TYPE_RLMI_XML);
    }

    private static boolean hasPidfXmlContentType(RlmiNotify.Chunk chunk) {
        String contentType = chunk.getContentType();
        return contentType != null && contentType.startsWith(CONTENT_TYPE_PIDF_XML);
    }

    private static void handleAsRlmiXmlDocument(RlmiNotify notify, Element listNode,
            Map<String, ISipPresenceManager.PresenceInfo> map) {
        // getElementsByTagName finds resource elements at any depth under the list, in document
        // order.
        NodeList resourceNodes = listNode.getElementsByTagName("resource");
        for (int i = 0; i < resourceNodes.getLength(); i++) {
            Node node = resourceNodes.item(i);
            handleResource(notify, node, map);
        }
    }

    /**
     * A resource whose uri user was not matched by handleInstance gets state 3 under that user. A
     * later resource with the same user overwrites the earlier entry.
     */
    private static void handleResource(RlmiNotify notify, Node resource, Map<String, ISipPresenceManager.PresenceInfo> map) {

        String uri = resource.getAttributes().getNamedItem("uri").getNodeValue();
        Log.v("RlmiPresenceInfo: handleResource for " + uri );

        if (uri != null) {
            boolean state = handleInstance(notify, uri, map);
            
            if (!state) {
                map.put(SipUri.parse(uri).getUser(), new RlmiSinglePresenceInfo(3));
                Log.v("RlmiPresenceInfo: handleResource : problem handling instancee for " + uri + "- setting Offline");
            }
        } else {
            map.put(SipUri.parse(uri).getUser(), new RlmiSinglePresenceInfo(3));
            Log.v("RlmiPresenceInfo: handleResource : problem handling instancee for " + uri + "- setting Offline");
        }
    }

    /**
     * Returns true only after it has written an entry. Every pidf+xml part is parsed again for
     * each resource, so n resources over m parts can parse up to n×m documents. An exception in
     * any part, including a non-matching part checked before the match, ends the search and
     * returns false.
     */
    private static boolean handleInstance(RlmiNotify notify, String Uri,
            Map<String, ISipPresenceManager.PresenceInfo> map) {

        try {
            if (Uri != null) {
                
                // Each resource reads the pidf part whose entity user matches the resource
                // uri user; the map key comes from the pidf entity.
                String resourceUser = SipUri.parse(Uri).getUser();
                for (int c = 0; c < notify.getChunksCount(); c++) {
                RlmiNotify.Chunk chunk = notify.getChunk(c);
                
                if (hasPidfXmlContentType(chunk)) {
                    String body = chunk.getBody();
                    body = crapyFixNotEscapedSpecialCaracters(body);
                    Document doc = XmlUtils.createDocument(body);
                    Log.d("Parsing notify: " + chunk.getBody());

                    Node presence = doc.getElementsByTagName("presence").item(0);
                    Node entity = presence.getAttributes().getNamedItem("entity");
                    String entityString = entity.getNodeValue();
                    // For example, "sip:100@host;transport=tcp" becomes "sip:100@host" before
                    // SipUri.parse.
                    if(entityString.contains(";transport=tcp"))
                        entityString = entityString.replace(";transport=tcp","");
                    SipUri uri = SipUri.parse(entityString);
                    // A null resource user matches no part, so every part is skipped and false is
                    // returned.
                    if (resourceUser == null || !resourceUser.equals(uri.getUser())) {
                        continue;
                    }
    
                    Node alc = doc.getElementsByTagName("alc").item(0);
                    String alcString = XmlUtils.getNodeTextValue(alc);
    
                    Node text = doc.getElementsByTagName("text").item(0);
                    // Decoding undoes the encoding applied just before parsing, so "a+b" turns
                    // back into "a b".
                    String textString = URLDecoder.decode(XmlUtils.getNodeTextValue(text), "UTF-8");
    
                    Node basic = doc.getElementsByTagName("basic").item(0);
                    // A basic value of "open" maps to 2, "push" to 6 and any other value to 3;
                    // text and alc are passed in all three cases.
                    if ("open".equals(XmlUtils.getNodeTextValue(basic))) {
                        map.put(uri.getUser(), new RlmiSinglePresenceInfo(2, textString, alcString));
                    } else if ("push".equals(XmlUtils.getNodeTextValue(basic))) {
                        map.put(uri.getUser(), new RlmiSinglePresenceInfo(6, textString, alcString));
                    } else {
                        map.put(uri.getUser(), new RlmiSinglePresenceInfo(3, textString, alcString));
                    }
                    
                    return true;
                }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.w("Error while parsing instance node: " + e);
        }
        return false;
    }
}
