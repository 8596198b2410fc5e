/*
 * Turns a parsed VAST XML Document into a VastDocument using XPath queries. parse selects every
 * /VAST/Ad element and hands each to parseAd. parseAd builds an InlineAd from an InLine child or a
 * WrapperAd from a Wrapper child, with helpers reading tracking events, click URLs, text lists,
 * companions and extensions. An Ad whose parsing raises XPathExpressionException is left out of
 * the result. merge works across a wrapper chain, appending a wrapper's tracking, click,
 * impression and error URLs onto the first ad of the document fetched from it.
 */
package com.pelrorio.vast;

import android.annotation.TargetApi;
import android.os.Build;

import com.pelrorio.vast.model.CompanionAd;
import com.pelrorio.vast.model.InlineAd;
import com.pelrorio.vast.model.MediaFile;
import com.pelrorio.vast.model.TrackingEvent;
import com.pelrorio.vast.model.VastAd;
import com.pelrorio.vast.model.VastDocument;
import com.pelrorio.vast.model.VideoClicks;
import com.pelrorio.vast.model.WrapperAd;
import com.pelrorio.vast.util.NodeListIterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * javax.xml.xpath is available on Android from this API level onward.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class VastParser {

    private static final String TAG = VastParser.class.getSimpleName();

    public static VastDocument parse(Document document) throws VastException {
        XPath xPath = XPathFactory.newInstance().newXPath();

        List<VastAd> ads = new ArrayList<>();

        NodeList adNodes;

        // A failure in this top-level query rejects the whole document as a VastException.
        try {
            adNodes = (NodeList) xPath.evaluate("/VAST/Ad", document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new VastException("Invalid VAST", e);
        }

        // Only XPathExpressionException is caught here, so an Ad without InLine or Wrapper is
        // dropped while the others still load. Runtime errors, such as NumberFormatException from
        // a malformed number, propagate out of parse.
        for (Node node : new NodeListIterable(adNodes)) {
            try {
                VastAd ad = parseAd(xPath, node);
                ads.add(ad);
            } catch (XPathExpressionException e) {
                //noop
            }
        }

        return new VastDocument(ads);
    }

    /**
     * Reads each TrackingEvents/Tracking under the given node. A Tracking with no event attribute
     * is skipped, its text content becomes the URL, and offset stays null when that attribute is
     * absent.
     */
    private static List<TrackingEvent> parseTrackings(XPath xPath, Node linear) throws XPathExpressionException {
        NodeList trackings = (NodeList) xPath.evaluate("TrackingEvents/Tracking", linear, XPathConstants.NODESET);

        List<TrackingEvent> tracks = new ArrayList<>();

        for (Node t : new NodeListIterable(trackings)) {
            NamedNodeMap attributes = t.getAttributes();
            Node namedEvent = attributes.getNamedItem("event"),
                    namedOffset = attributes.getNamedItem("offset");

            if (namedEvent != null) {
                String event = attributes.getNamedItem("event").getNodeValue(),
                        content = t.getTextContent();

                String offset = null;

                if (namedOffset != null)
                    offset = namedOffset.getNodeValue();

                TrackingEvent track = new TrackingEvent(event, content, offset);
                tracks.add(track);
            }
        }

        return tracks;
    }

    /**
     * Returns the text of every node matching path under the given node, in document order, or an
     * empty list when none match; for example, path Impression with two Impression children gives
     * two URLs.
     */
    private static List<String> parseTexts(XPath xPath, Node linear, String path) throws XPathExpressionException {
        NodeList urls = (NodeList) xPath.evaluate(path, linear, XPathConstants.NODESET);
        List<String> result = new ArrayList<>();

        if (urls != null) {
            for (Node node : new NodeListIterable(urls)) {
                result.add(node.getTextContent());
            }
        }

        return result;
    }

    /**
     * Does nothing unless root is a wrapper and result has an inline ad. Otherwise it appends the
     * wrapper's lists to result.ads.get(0), after that ad's own entries: an ad with 2 impressions
     * merged with a wrapper holding 1 ends with 3, the wrapper's last. The destination's lists
     * must accept additions, and duplicates are kept.
     */
    public static void merge(VastDocument result, VastDocument root) {
        if (!root.isWrapper() || !result.hasInline())
            return;

        VastAd source = root.getAd();

        VastAd destination = null;

        if (result.hasInline()) {
            destination = result.ads.get(0);
        }

        for (TrackingEvent event : source.trackingEvents) {
            destination.trackingEvents.add(event);
        }

        for (String url : source.videoClicks.clickTracking) {
            destination.videoClicks.clickTracking.add(url);
        }

        for (String url : source.impressions) {
            destination.impressions.add(url);
        }

        for (String url : source.errors) {
            destination.errors.add(url);
        }
    }

    /**
     * Only the first ClickThrough is read, giving null when there is none; every ClickTracking
     * text is collected.
     */
    private static VideoClicks parseVideoClicks(XPath xPath, Node linear) throws XPathExpressionException {
        Node clickNode = (Node) xPath.evaluate("VideoClicks/ClickThrough", linear, XPathConstants.NODE);
        NodeList clickTracking = (NodeList) xPath.evaluate("VideoClicks/ClickTracking", linear, XPathConstants.NODESET);

        String clickThrough = clickNode != null ? clickNode.getTextContent() : null;

        List<String> clicks = new ArrayList<>();

        for (Node node : new NodeListIterable(clickTracking)) {
            clicks.add(node.getTextContent());
        }

        return new VideoClicks(clicks, clickThrough);
    }

    /**
     * A Companion without a StaticResource child is skipped. Each other one needs creativeType on
     * it, plus integer width and height attributes.
     */
    private static List<CompanionAd> parseCompanions(XPath xPath, Node root) throws XPathExpressionException {
        NodeList companions = (NodeList) xPath.evaluate("Companion", root, XPathConstants.NODESET);

        List<CompanionAd> result = new ArrayList<>();

        for (Node n : new NodeListIterable(companions)) {
            // Only the first StaticResource of each Companion is read.
            Node resource = (Node) xPath.evaluate("StaticResource", n, XPathConstants.NODE);
            if (resource == null)
                continue;
            NamedNodeMap compAttribs = n.getAttributes(),
                    resAttribs = resource.getAttributes();

            // A missing attribute raises NullPointerException and a non-integer size raises
            // NumberFormatException; neither is an XPathExpressionException, so parse does not
            // skip the ad for them.
            CompanionAd companion = new CompanionAd(
                    resource.getTextContent(),
                    resAttribs.getNamedItem("creativeType").getNodeValue(),
                    Integer.parseInt(compAttribs.getNamedItem("width").getNodeValue()),
                    Integer.parseInt(compAttribs.getNamedItem("height").getNodeValue())
            );

            result.add(companion);
        }

        return result;
    }

    /**
     * Maps each Extensions/Extension by its type attribute. When two extensions share a type, only
     * the later one is kept, since put replaces the earlier entry.
     */
    private static Map<String, VastExtension> parseExtensions(XPath xPath, Node root) throws XPathExpressionException {
        Map<String, VastExtension> extensions = new HashMap<>();

        NodeList nodes = (NodeList) xPath.evaluate("Extensions/Extension", root, XPathConstants.NODESET);

        for (Node node : new NodeListIterable(nodes)) {
            VastExtension extension = new VastExtension(node);
            extensions.put(extension.type, extension);
        }

        return extensions;
    }

    /**
     * The id attribute is optional, null when absent. sequence is optional, null when absent, and
     * must parse as an integer.
     */
    private static VastAd parseAd(XPath xPath, Node adNode) throws XPathExpressionException {
        Node idNode = adNode.getAttributes().getNamedItem("id");
        String id = idNode != null ? idNode.getNodeValue() : null;
        Integer sequence = null;

        Node sequenceNode = adNode.getAttributes().getNamedItem("sequence");

        if (sequenceNode != null)
            sequence = Integer.parseInt(sequenceNode.getNodeValue());

        // When an Ad holds both, InLine is used and Wrapper is ignored.
        Node inline = (Node) xPath.evaluate("InLine", adNode, XPathConstants.NODE),
                wrapper = (Node) xPath.evaluate("Wrapper", adNode, XPathConstants.NODE);

        if (inline != null) {
            List<String> impressions = parseTexts(xPath, inline, "Impression");
            List<String> errors = parseTexts(xPath, inline, "Error");

            // Only the first Linear among the Creatives is read for tracking, clicks and media
            // files.
            Node linear = (Node) xPath.evaluate("Creatives/Creative/Linear", inline, XPathConstants.NODE);

            List<TrackingEvent> trackings = parseTrackings(xPath, linear);
            VideoClicks videoClicks = parseVideoClicks(xPath, linear);

            NodeList files = (NodeList) xPath.evaluate("MediaFiles/MediaFile", linear, XPathConstants.NODESET);

            List<MediaFile> mediaFiles = new ArrayList<>();

            for (Node node : new NodeListIterable(files)) {
                NamedNodeMap attrs = node.getAttributes();

                // Each MediaFile needs type, width and height attributes, with integer sizes; its
                // text content is the URL.
                MediaFile asset = new MediaFile(
                        node.getTextContent(),
                        attrs.getNamedItem("type").getNodeValue(),
                        Integer.parseInt(attrs.getNamedItem("width").getNodeValue()),
                        Integer.parseInt(attrs.getNamedItem("height").getNodeValue())
                );

                mediaFiles.add(asset);
            }

            Node companionAds = (Node) xPath.evaluate("Creatives/Creative/CompanionAds", inline, XPathConstants.NODE);

            List<CompanionAd> companions;

            // An inline ad without CompanionAds gets an empty list rather than null.
            if (companionAds != null) {
                companions = parseCompanions(xPath, companionAds);
            } else {
                companions = new ArrayList<>();
            }

            Map<String, VastExtension> extensions = parseExtensions(xPath, inline);

            return new InlineAd(id, sequence, impressions, errors, trackings, videoClicks, mediaFiles, companions, extensions);

        } else if (wrapper != null) {
            List<String> impressions = parseTexts(xPath, wrapper, "Impression");
            List<String> errors = parseTexts(xPath, wrapper, "Error");

            Node linear = (Node) xPath.evaluate("Creatives/Creative/Linear", wrapper, XPathConstants.NODE);

            List<TrackingEvent> trackings = parseTrackings(xPath, linear);
            VideoClicks videoClicks = parseVideoClicks(xPath, linear);

            // A Wrapper must contain VASTAdTagURI; its text is the next document's URL, which
            // WrapperParser fetches.
            Node vastAdTagUri = (Node) xPath.evaluate("VASTAdTagURI", wrapper, XPathConstants.NODE);
            String url = vastAdTagUri.getTextContent();

            return new WrapperAd(id, sequence, impressions, errors, trackings, videoClicks, url);
        } else {
            // This exception type makes parse drop just this Ad instead of failing the whole
            // document.
            throw new XPathExpressionException("No InLine or Wrapper TAG");
        }
    }

}
