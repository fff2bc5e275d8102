/*
 * Lets the user pick a point on a Google map and writes it back into a chat message's input field
 * as "lat,lng". onCreate themes the views, initialises Places and the fused location client,
 * requests the map asynchronously and starts observing the view model's message. onMapReady then
 * wires the tap, drag and map-type handlers and checks the location permission. Taps, place
 * searches and values already in the message go through setSelectedLocation, and marker drags
 * through the drag handler; both store the point in viewModel.location, move the camera and fill
 * the bottom sheet with coordinates and a geocoded address. The share button copies that point
 * into the message, saves it and closes the activity.
 */
package com.zoho.desk.conversation.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.desk.conversation.R
import com.zoho.desk.conversation.chat.database.NewChatDataStoreFactory
import com.zoho.desk.conversation.chat.util.BubbleDrawables
import com.zoho.desk.conversation.chat.view.ChatViewModelFactory
import com.zoho.desk.conversation.pojo.Message
import com.zoho.desk.conversation.util.ZDResourceUtil
import com.zoho.desk.conversation.util.ZDUIUtil
import com.zoho.gc.gc_base.Logger
import com.zoho.gc.gc_base.ZConfigUtil
import com.zoho.gc.gc_base.ZDTheme
import com.zoho.gc.gc_base.ZDThemeUtil
import com.zoho.gc.gc_base.ZInternalUtil
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementing OnMapReadyCallback lets getMapAsync in onCreate hand the map to onMapReady once it
 * has loaded.
 */
class ZDMapActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Null until onMapReady runs; every map call uses a safe call, so map work requested earlier
     * is skipped rather than failing.
     */
    var googleMap: GoogleMap? = null
    var myLocationButton: FloatingActionButton? = null
    var mapTypeButton: FloatingActionButton? = null
    var shareButton: MaterialButton? = null
    var messageId: String? = null
    /**
     * Assigned in onCreate before getMapAsync, so the button and last-location callbacks that read
     * it always find it set.
     */
    lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    /**
     * True only once ACCESS_FINE_LOCATION is granted; updateLocationUi and requestLastLocation
     * read it to decide whether to enable the my-location layer and query the device position.
     */
    var permissionGranted = false
    /**
     * Last device position from the fused client, kept across recreation through the instance
     * state bundle under KEY_LOCATION.
     */
    var lastLocation: Location? = null
    private var latLangView: TextView? = null
    private var addressView: TextView? = null
    /**
     * Camera target used by requestLastLocation when the fused client's last-location task fails.
     */
    private val defaultLatLng = LatLng(12.8313615, 80.0478366)
    /**
     * Lazy, so the factory and its data store are built on first viewModel access, when the
     * activity already has a context.
     */
    private val chatStore by lazy { ChatViewModelFactory(NewChatDataStoreFactory.create(this)) }
    /**
     * ViewModelProvider returns the same MapViewModel across configuration changes, so
     * viewModel.location outlives rotation while the activity's own fields do not.
     */
    internal val viewModel: MapViewModel by lazy {
        ViewModelProvider(this, chatStore).get(MapViewModel::class.java)
    }
    /**
     * Re-read in onCreate after the night mode flags are refreshed; onMapReady uses it to pick the
     * dark map style.
     */
    private var currentTheme: ZDTheme = ZInternalUtil.currentThemeBuilder
    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode flags are updated before the theme is read and before super.onCreate, so
        // every color fetched below matches the current uiMode.
        ZInternalUtil.setNightModeFlags(resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK))
        currentTheme = ZInternalUtil.currentThemeBuilder
        ZDUIUtil.setStatusBarColorAndAppearance(this, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_PRIMARY_DARK), false)
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Only lastLocation is taken from the bundle; the chosen point itself comes back through
        // the retained view model.
        if (savedInstanceState != null) {
            lastLocation = savedInstanceState.getParcelable(KEY_LOCATION)
            val cameraPosition: CameraPosition? = savedInstanceState.getParcelable(KEY_CAMERA_POSITION)
        }

        setContentView(R.layout.activity_zdmap)
        intent?.let {
            // The message is loaded only when the view model holds no location yet, so a point
            // picked before recreation is not replaced by reloading the message.
            if (viewModel.location == null && it.hasExtra("messageId")) {
                messageId = it.getStringExtra("messageId")
                viewModel.findAndPostMessage(messageId)
            }
        }
        val title: TextView = findViewById(R.id.title)
        title.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.PIN_ADDRESS)
        title.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
        val dragHandler: ImageView = findViewById(R.id.drag_handler)
        dragHandler.imageTintList = ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.ICON_TINT))
        latLangView = findViewById(R.id.latLang)
        addressView = findViewById(R.id.address)
        addressView?.let {
            it.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_location_pin, 0, 0, 0)
            ZDUIUtil.setTextViewDrawableColor(it, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        }
        latLangView?.let {
            it.setTextColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            it.setCompoundDrawablesWithIntrinsicBounds(R.drawable.zd_latlang, 0, 0, 0)
            ZDUIUtil.setTextViewDrawableColor(it, ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        }
        myLocationButton = findViewById<FloatingActionButton?>(R.id.my_location_custom_button)
        mapTypeButton = findViewById<FloatingActionButton?>(R.id.map_type)

        myLocationButton?.let {
            ViewCompat.setBackgroundTintList(
                it,
                ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
            )
            ImageViewCompat.setImageTintList(
                it,
                ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY))
            )
        }
        mapTypeButton?.let {
            ViewCompat.setBackgroundTintList(
                it,
                ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.CONTAINER_COLOR))
            )
            ImageViewCompat.setImageTintList(
                it,
                ZDUIUtil.getTintColorList(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY))
            )
        }
        // Places must be initialised before the autocomplete fragment found below is used.
        Places.initialize(applicationContext, getString(R.string.zoho_gc_places_api_key))
        Places.createClient(this)
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        // If the map fragment is absent, getMapAsync is never called and onMapReady never runs.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.view?.findViewById<View>(R.id.map)
        shareButton = findViewById(R.id.share_button)
        // Starts disabled when nothing is picked; setSelectedLocation enables it once the map
        // shows a point.
        shareButton?.isEnabled = viewModel.location != null
        shareButton?.text = ZDResourceUtil.renderLabel(ZDResourceUtil.ZDResourceName.SHARE)
        shareButton?.let {
            it.rippleColor = null
            it.setTextColor((ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY)))
            // Corner radius is in pixels, so the rounding looks different on screens of different
            // density.
            it.cornerRadius = 50
            it.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT))
        }
        shareButton?.setOnClickListener {
            // Writes the picked location into the message's input layout as "lat,lng"
            val message: Message? = viewModel.messageLiveData.value
            // The index pairs each layout with the chatLayouts entry at the same position, so the
            // two lists are expected to line up.
            message?.layouts?.forEachIndexed { index, messageLayout ->
                if (messageLayout.type == "INPUT") {
                    val inputLayout = message.chatLayouts[index]
                    val latitude = String.format(Locale.US, "%.5f", viewModel.location?.latitude)
                    val longitude = String.format(Locale.US, "%.5f", viewModel.location?.longitude)
                    inputLayout.value = "${latitude.toDouble()},${longitude.toDouble()}"
                }
            }
            // The message is saved only if it was loaded; the activity closes either way.
            if (message != null) {
                viewModel.updateChatLayouts(message)
            }
            finish()
        }
        val shareView: View? = findViewById(R.id.share_view)
        shareView?.setBackgroundColor(ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TERTIARY_BACKGROUND))
        // share_view is the bottom sheet; with peek height 0 and collapsed state it stays hidden
        // until setSelectedLocation expands it.
        val behavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(shareView!!)
        behavior.peekHeight = 0
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED

        // onMapReady runs later on the main thread, after the rest of onCreate has finished.
        mapFragment?.getMapAsync(this)
        // A message that arrives before the map is ready only stores its location; onMapReady then
        // shows it.
        observeMessages()

        val fragment = supportFragmentManager.findFragmentById(R.id.autocomplete_fragment) as AutocompleteSupportFragment
        // Only LAT_LNG and NAME are requested; the listener uses just latLng and ignores places
        // without one.
        fragment.setPlaceFields(listOf(Place.Field.LAT_LNG, Place.Field.NAME))
        fragment.setOnPlaceSelectedListener(object : PlaceSelectionListener {

            override fun onPlaceSelected(place: Place) {
                place.latLng?.let { setSelectedLocation(it) }
            }

            // Search errors and cancellations are ignored, leaving the current selection as it is.
            override fun onError(status: Status) {
            }
        })
        val search: ConstraintLayout = findViewById(R.id.search)
        // The fragment's view must already exist here; the Places widget's own input id is used to
        // restyle its text and hint.
        val searchEditText: EditText =
            fragment.requireView().findViewById<EditText>(R.id.places_autocomplete_search_input)
        searchEditText.setTextColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY
            )
        )
        searchEditText.hint = "Search"
        searchEditText.setHintTextColor(
            ZDThemeUtil.getColor(
                ZDThemeUtil.ZDColorEnum.TEXT_COLOR_SECONDARY
            )
        )
        BubbleDrawables.setSelectableBackground(
            ZDThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.CONTAINER_COLOR), 75, search
        )

        // The configured flag hides the search bar, while the autocomplete fragment stays set up
        // behind it.
        if (ZConfigUtil.hideLocationSearch) {
            search.visibility = View.GONE
        }
    }

    override fun onMapReady(theMap: GoogleMap) {
        googleMap = theMap
        // Dark mode loads the raw map style; if that resource is missing the default style stays.
        if (currentTheme.isDarkMode())
            try {
                theMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json))
            } catch (_: Resources.NotFoundException) {
            }
        // Toggles between normal and satellite; any other map type switches to normal.
        mapTypeButton?.setOnClickListener {
            if (googleMap?.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                googleMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE
            } else {
                googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
            }
        }
        theMap.setOnMapClickListener { latLng -> setSelectedLocation(latLng) }
        theMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {
            }

            override fun onMarkerDrag(p0: Marker) {
            }

            // Stores the dropped marker's position, zooms there at 18 over 500 ms and refreshes
            // the address. It bypasses setSelectedLocation, so the dragged marker is kept and the
            // sheet state is unchanged.
            override fun onMarkerDragEnd(marker: Marker) {
                viewModel.location = marker.position
                val location = LatLng(viewModel.location!!.latitude, viewModel.location!!.longitude)
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 18f)
                theMap.animateCamera(cameraUpdate, 500, null)
                updateAddressFor(location)
            }

        })
        // Shows a point stored before the map existed, from recreation or from a message that
        // arrived early.
        viewModel.location?.let { setSelectedLocation(it) }
        // The check comes after googleMap is set because updateLocationUi returns at once while
        // the map is null.
        checkLocationPermission()
    }

    /**
     * Central path for every selection except marker drags: one draggable marker, the camera at
     * zoom 18, the share button enabled, the address refreshed and the bottom sheet expanded.
     */
    internal fun setSelectedLocation(latLng: LatLng) {
        // Until onMapReady has run, the location is only stored. onMapReady shows it.
        if (googleMap == null) viewModel.location = latLng
        googleMap?.let {
            // Clearing first keeps a single marker on the map; earlier markers are removed.
            it.clear()
            it.animateCamera(CameraUpdateFactory.newLatLng(latLng))
            it.addMarker(MarkerOptions().position(latLng).draggable(true))?.hideInfoWindow()
            viewModel.location = latLng
            shareButton?.isEnabled = true
            val location =
                LatLng(viewModel.location!!.latitude, viewModel.location!!.longitude)
            // This second animation starts right after the pan above and replaces it, so the
            // camera ends at zoom 18 over 500 ms.
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 18f)
            googleMap?.animateCamera(cameraUpdate, 500, null)
            val shareView: View? = findViewById(R.id.share_view)
            val behavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(shareView!!)
            // The coordinates and address are filled in before the sheet opens.
            updateAddressFor(viewModel.location!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult handles; a grant here takes the same
     * path as a grant there.
     */
    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            permissionGranted = true
            updateLocationUi()
            requestLastLocation()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                1
            )
        }
    }

    /**
     * Shows the coordinates at once and fills the address asynchronously from the first Geocoder
     * match.
     */
    private fun updateAddressFor(latLng: LatLng) {
        val geocoder = Geocoder(this, Locale.getDefault())
        latLangView?.let {
            val latitude = String.format(Locale.US, "%.5f", latLng.latitude)
            val longitude = String.format(Locale.US, "%.5f", latLng.longitude)
            // For 12.3456789 and 80.0478366 this shows "12.34568 , 80.04784".
            it.text = "${latitude.toDouble()} , ${longitude.toDouble()}"
        }
        // Cleared first, so an address from the previous point never stays when the lookup fails
        // or finds nothing.
        addressView?.text = ""
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33+ the lookup reports through a callback. On older versions it blocks,
                // so it runs off the main thread.
                geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1) { addresses ->
                    if (addresses.isNotEmpty()) {
                        val addressLine: String = addresses[0].getAddressLine(0)
                        // The callback may arrive off the main thread, so the view is updated
                        // through runOnUiThread.
                        runOnUiThread { addressView?.text = addressLine }
                    }
                }
            } else {
                // lifecycleScope cancels this lookup when the activity is destroyed.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        @Suppress("DEPRECATION")
                        val addresses: List<Address>? =
                            geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
                        if (!addresses.isNullOrEmpty()) {
                            val addressLine: String = addresses[0].getAddressLine(0)
                            // Switches back to the main thread before touching the view.
                            withContext(Dispatchers.Main) { addressView?.text = addressLine }
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns early without a map. Otherwise it sets the custom my-location button handler,
     * replacing any earlier one, and switches the map's location layer by permissionGranted.
     */
    @SuppressLint("MissingPermission")
    private fun updateLocationUi() {
        googleMap ?: return
        myLocationButton?.apply {
            setOnClickListener {
                // On each click the fused client's last location is read, then the device's
                // location providers are checked.
                fusedLocationProviderClient.lastLocation.addOnCompleteListener { task ->
                    val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    var networkEnabled = false
                    var gpsEnabled = false
                    try {
                        gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    } catch (_: Exception) {
                    }
                    try {
                        networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    } catch (_: Exception) {
                    }
                    // With both GPS and network providers off, the user is sent to location
                    // settings instead of moving the camera.
                    if (!gpsEnabled && !networkEnabled) {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    } else {
                        try {
                            // A null result throws here and the catch leaves the camera where it
                            // is.
                            val result = task.result!!
                            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLngZoom(
                                LatLng(result.latitude, result.longitude), 18f
                            )
                            googleMap?.animateCamera(cameraUpdate, 500, null)
                        } catch (_: Exception) {
                        }
                    }
                }
            }
        }
        try {
            if (permissionGranted) {
                // Shows the device dot but hides the built-in button, since the custom floating
                // button does that job.
                googleMap?.isMyLocationEnabled = true
                googleMap?.uiSettings?.isMyLocationButtonEnabled = false
            } else {
                googleMap?.isMyLocationEnabled = false
                googleMap?.uiSettings?.isMyLocationButtonEnabled = false
                // Without permission the dot is turned off, the stored device location is dropped
                // and the permission is requested again.
                lastLocation = null
                checkLocationPermission()
            }
        } catch (e: SecurityException) {
            Logger.checkAndLogMessage("Exception ${e.message}")
        }
    }

    /**
     * Moves the camera to the device's last known position at zoom 15, or to defaultLatLng if the
     * task fails.
     */
    @SuppressLint("MissingPermission")
    private fun requestLastLocation() {
        try {
            if (permissionGranted) {
                val locationResult = fusedLocationProviderClient.lastLocation
                // Passing the activity ties the listener to its lifecycle, so it is removed when
                // the activity stops.
                locationResult.addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // A successful task can still return null, in which case the camera does
                        // not move.
                        lastLocation = task.result
                        lastLocation?.let {
                            googleMap?.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(it.latitude, it.longitude), 15f
                                )
                            )
                        }
                    } else {
                        googleMap?.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                defaultLatLng, 15f
                            )
                        )
                        googleMap?.uiSettings?.isMyLocationButtonEnabled = false
                    }
                }
            }
        } catch (e: SecurityException) {
        }
    }

    /**
     * A location point picked earlier is not affected by this result; only the permission state
     * and device position are.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Reset first, so any result other than a grant for request 1 leaves the permission off.
        permissionGranted = false
        when (requestCode) {
            1 -> {
                // An empty result means the request was cancelled and is treated as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true
                    updateLocationUi()
                    requestLastLocation()
                } else {
                    // On denial the app's details settings page opens, where the user can grant
                    // the permission by hand.
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        )
                    )
                }
                return
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Turns each INPUT layout's value back into a map selection. The value is expected as
     * "lat,lng", the form the share button writes, so "12.5,80.04784" becomes LatLng(12.5,
     * 80.04784).
     */
    private fun observeMessages() {
        viewModel.messageLiveData.observe(this) {
            it?.let {
                it.layouts?.forEachIndexed { index, messageLayout ->
                    if (messageLayout.type == "INPUT") {
                        val chatObject = it.chatLayouts[index]
                        // A blank value means nothing was shared yet, so the point already held in
                        // the view model is shown again if there is one.
                        if (chatObject.value.isNotEmpty()) {
                            val latAndlang = chatObject.value.split(",")
                            val locFromOn = LatLng(
                                latAndlang[0].toDouble(),
                                latAndlang[1].toDouble()
                            )
                            // Launching on lifecycleScope runs the selection on the main thread
                            // and only while the activity is alive.
                            lifecycleScope.launch {
                                setSelectedLocation(locFromOn)
                            }
                        } else if (viewModel.location != null) {
                            lifecycleScope.launch { viewModel.location?.let { location -> setSelectedLocation(location) } }
                        }
                    }
                }
            }
        }
    }

    /**
     * Camera and device location are saved only once the map exists; onCreate reads back only
     * lastLocation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        googleMap?.let {
            outState.putParcelable(KEY_CAMERA_POSITION, it.cameraPosition)
            outState.putParcelable(KEY_LOCATION, lastLocation)
        }
        super.onSaveInstanceState(outState)
    }

    fun setMapView(view: View) {}

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, so both must stay identical.
     */
    companion object {
        private const val KEY_CAMERA_POSITION = "camera_position"
        private const val KEY_LOCATION = "location"
    }
}
