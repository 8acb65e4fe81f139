package com.brisalio.autour.loader;

import com.brisalio.autour.db.Model;
import com.brisalio.network.WebConnection;
import com.brisalio.util.TristanLogger;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;

/**
 * Base for network operations whose response body is JSON.
 */
public abstract class JsonNetworkOperation extends NetworkOperation
{
	public JsonNetworkOperation(Delegate theDelegate)
	{
		super(theDelegate);
	}

	@Override protected FailureCode handleResponse(WebConnection.Response response)
	{
		// Fetch and parse the JSON
		try
		{
			// Any response that does not parse as JSON, or parses to null, ends as
			// ResponseFormatError rather than reaching the subclass.
			JsonNode data = Model.objectmapper.readValue(response.data, JsonNode.class);
			if (data != null)
				return handleJsonResponse(data);
		}
		catch (IOException e)
		{
			TristanLogger.error(e);
		}
		
		// If we hit an exception or didn't get the JSON, fail with a response error
		return FailureCode.ResponseFormatError;
	}
	
	/// Handle the response for the given request type.
	protected abstract FailureCode handleJsonResponse(JsonNode data);
}
