/*
 * Posts one general-info body to each endpoint listed in settings and logs each outcome. The body
 * is built once and reused for every endpoint, while headers are computed per endpoint from shared
 * multi-process storage. The two private helpers serve only as the success and failure callbacks.
 */
package consent

import ai.cyrifen.sdk.core.ApiRequestUtils
import ai.cyrifen.sdk.core.CyrifenLogger
import ai.cyrifen.sdk.core.DispatchContext
import ai.cyrifen.sdk.core.MultiProcessStorage
import ai.cyrifen.sdk.core.NetworkRequest
import ai.cyrifen.sdk.core.StatusResult
import app.api.HttpMethod

private fun logPostSuccess(endpointUrl: String, request: NetworkRequest, result: StatusResult) {
    CyrifenLogger.logNetworkResponse(HttpMethod.POST, endpointUrl, result, false)
    CyrifenLogger.log("DISPATCHER", "Successfully posted 1 location")
}

private fun logPostFailure(endpointUrl: String, request: NetworkRequest, result: StatusResult) {
    CyrifenLogger.logNetworkError(HttpMethod.POST, endpointUrl, result)
    CyrifenLogger.log("DISPATCHER", "Failed to post 1 location")
}

/**
 * Returns without dispatching when settings or its endpoint list is null, or when that list is
 * empty; each case logs under a different tag.
 */
suspend fun ConsentFlowManager.dispatchGeneralInfo() {
  CyrifenLogger.log(
      "SDK_FLOW - METHOD_START",
      "${ConsentFlowManager.tag}.uploadGeneralInfo().CoroutineScope"
  )
  val endpoints = settings?.endpoints
  if (endpoints == null) {
    CyrifenLogger.log("ERROR", "Could not parse endpoints")
    return
  }
  if (endpoints.isEmpty()) {
    CyrifenLogger.log(CyrifenLogger.NONE, "No endpoints to dispatch to")
    return
  }
  // One client and one storage handle are shared across all endpoints in the loop.
  val httpClient = DispatchContext()
  val multiProcessStorage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage")
  // Serialized once outside the loop, so every endpoint receives identical data.
  val requestData = buildGeneralInfo().toString()
  CyrifenLogger.log("DISPATCH", "Dispatching to ${endpoints.size} endpoints")
  for (endpoint in endpoints) {
    CyrifenLogger.log("DISPATCH", "Dispatching to ${endpoint.getUrl()}")

    val endpointUrl: String = endpoint.getUrl()
    CyrifenLogger.log("NETWORK - REQUEST", "Calling $endpointUrl")
    CyrifenLogger.log("NETWORK - REQUEST - DATA", requestData)
    // Headers are computed from this endpoint and the exact body string passed alongside them.
    httpClient.onResult(
        endpointUrl,
        requestData,
        ApiRequestUtils.getHeaders(multiProcessStorage, endpoint, requestData),
        { req, result -> logPostSuccess(endpointUrl, req, result) },
        { req, result -> logPostFailure(endpointUrl, req, result) },
    )
  }

  CyrifenLogger.log(
      "SDK_FLOW - METHOD_END",
      "${ConsentFlowManager.tag}.uploadGeneralInfo().CoroutineScope"
  )
}
