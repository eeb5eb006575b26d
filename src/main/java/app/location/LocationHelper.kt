package app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

object LocationHelper {
    /**
     * The newest position the device knows, "latitude,longitude"; "" without the location
     * permission or a known position.
     */
    fun getPosition(context: Context?): String {
        if (context == null ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return ""
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var newest: Location? = null
        for (provider in locationManager.getProviders(true)) {
            val location = locationManager.getLastKnownLocation(provider) ?: continue
            if (newest == null || location.time > newest.time) {
                newest = location
            }
        }
        return newest?.let { "${it.latitude},${it.longitude}" } ?: ""
    }
}
