/*
 * Sends the app to the cloud analyzer using the endpoint, key and model from prefs, then resets
 * the button and shows the result area. Only a success also saves its text as that app's cloud
 * verdict in the scan results.
 */
package com.evvoro.ui

import com.evvoro.R
import com.evvoro.ai.CloudAnalyzer
import com.evvoro.engine.AppInfo
import com.evvoro.util.ScanStore

/**
 * Job that calls the cloud analyzer for a given [app] and renders the result
 * into the cloud result TextView.
 */
internal suspend fun AppDetailActivity.runCloudAnalyzeJob(app: AppInfo) {
    val result = CloudAnalyzer.analyzeApp(
        app,
        prefs.endpoint, prefs.apiKey, prefs.model
    )
    // This reset runs for both outcomes, so the button works again even after a fallback.
    binding.btnCloudAnalyze.isEnabled = true
    binding.btnCloudAnalyze.text = getString(R.string.detail_cloud_analyze)
    binding.tvCloudResult.visibility = android.view.View.VISIBLE
    when (result) {
        is CloudAnalyzer.Result.Success -> {
            binding.tvCloudResult.text = result.text
            // Assigns a newly mapped list in which only the entry with this package name gets the
            // verdict.
            ScanStore.lastResults = ScanStore.lastResults.map {
                if (it.packageName == app.packageName) it.copy(cloudVerdict = result.text)
                else it
            }
        }
        is CloudAnalyzer.Result.Fallback -> {
            binding.tvCloudResult.text = getString(R.string.detail_cloud_fallback)
        }
    }
}
