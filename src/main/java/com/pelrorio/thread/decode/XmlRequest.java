/*
 * Fetches XML over HTTP and parses the response body into a DOM Document with the platform's
 * DocumentBuilder, switching off external general and parameter entities when the factory supports
 * those features.
 */
package com.pelrorio.thread.decode;

import com.pelrorio.http.HttpRequest;

import okhttp3.Response;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public final class XmlRequest extends HttpRequest {
    /**
     * Any parser or I/O exception is rethrown unchecked through sneakyThrow, so it leaves parse
     * without a throws clause and reaches the task's onError.
     */
    public static Document parseXml(Response response) {
        Document xmlDoc;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse external entities where the parser supports these features
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) { }
            DocumentBuilder builder = factory.newDocumentBuilder();
            xmlDoc = builder.parse(response.body().byteStream());
        } catch (Exception e) {
            // sneakyThrow never returns; writing throw here lets the compiler see that xmlDoc is
            // set on every path that continues.
            throw sneakyThrow(e);
        }

        return xmlDoc;
    }

    @Override
    public final Object parse(Response response) {
        return parseXml(response);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
