/*
 * Fetches a VAST document and follows wrapper chains. Each response is parsed and merged with the
 * previous wrapper's tracking data, and a wrapper result triggers a nested request for its
 * VASTAdTagURI.
 */
package com.pelrorio.vast;

import com.pelrorio.http.HttpRequest;
import com.pelrorio.thread.decode.XmlRequest;
import com.pelrorio.vast.model.VastDocument;

import okhttp3.Response;
import lombok.SneakyThrows;

public final class WrapperParser extends HttpRequest {

	private int depth = 0;

	private VastDocument root;

	@Override
	@SneakyThrows
	protected final Object parse(Response response) {
		VastDocument result;

		result = VastParser.parse(XmlRequest.parseXml(response));

		if (root != null) {
			VastParser.merge(result, root);
		}

		if (result.isWrapper()) {
			root = result;

			depth++;

			// The first wrapper makes depth 1, so the eleventh one throws.
			if (depth > 10)
				throw new VastException("Depth limit exceeded");

			result = (VastDocument) request(result.getAd().vastAdTagUri);
		}

		return result;
	}

	@Override
	public final void onFinish() {
		super.onFinish();
		// Resets depth and root so the instance can be used for another request.
		depth = 0;
		root = null;
	}
}
