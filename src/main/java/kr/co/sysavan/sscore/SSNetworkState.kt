/*
 * Tracks whether the device has a usable network and publishes the result as a Boolean StateFlow.
 * ProcessLifecycleObserver adds a listener in onStart and removes it in onStop: a default-network
 * callback on API 24 and later, otherwise a receiver for the connectivity broadcast. In onCreate
 * it starts logging each value of connectedFlow while the owner is started. Both listeners work
 * out connectivity and write connectedState through scope.launch, passing 0 ms when connected and
 * 1000 ms when not. onStop must follow onStart on the same branch, because unregistering uses the
 * instance onStart registered.
 */
package kr.co.sysavan.sscore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object SSNetworkState {
  fun getLogger(): Logger = loggerHolder.value
  val loggerHolder = lazy { Logger.Factory.create(LoggerHolder) }

  fun getConnectivityManager(): ConnectivityManager = connectivityManagerHolder.value
  /**
   * Read once, when the object is initialized, and then used to pick between the callback path and
   * the broadcast path.
   */
  val isApi24OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
  /**
   * Lazy, so the system service is fetched on first use; the !! throws if getSystemService returns
   * null.
   */
  private val connectivityManagerHolder = lazy {
    ContextCompat.getSystemService(appContext(), ConnectivityManager::class.java)!!
  }

  /**
   * Assigned only in onStart on API 24 and later, so reading it before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var networkConnectedChecker: NetworkConnectedChecker

  object ProcessLifecycleObserver : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
      owner.lifecycleScope.launch {
        // Collection runs only while the owner is at least STARTED, and it is cancelled with the
        // owner's lifecycleScope.
        owner.whenStarted {
          connectedFlow.collect(
            NetworkStateLogger
          )
        }
      }
    }

    override fun onDestroy(owner: LifecycleOwner) = Unit

    override fun onStart(owner: LifecycleOwner) {
      if (isApi24OrLater) {
        // A new callback is made on each start, so onStop unregisters the same instance that was
        // registered here.
        networkConnectedChecker = NetworkConnectedChecker()
        val cm = getConnectivityManager()
        cm.registerDefaultNetworkCallback(networkConnectedChecker)
      }
      else {
        appContext().also {
          it.registerReceiver(
            networkStateBroadcastReceiver,
            IntentFilter(
              ConnectivityManager.CONNECTIVITY_ACTION
            )
          )
        }
      }
    }

    override fun onStop(owner: LifecycleOwner) {
      if (isApi24OrLater) {
        val cm = getConnectivityManager()
        cm.unregisterNetworkCallback(networkConnectedChecker)
      }
      else {
        appContext().also {
          it.unregisterReceiver(networkStateBroadcastReceiver)
        }
      }
    }

    override fun onResume(owner: LifecycleOwner) = Unit

    override fun onPause(owner: LifecycleOwner) = Unit
  }

  val scope = DelayedLauncher(CoroutineScope(Dispatchers.Default))
  /**
   * Starts as false, so collectors see disconnected until a listener reports otherwise. StateFlow
   * skips equal values, so the logger sees only changes.
   */
  val connectedState = MutableStateFlow(false)
  val connectedFlow = connectedState.asStateFlow()
  object NetworkStateLogger : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
      val logger = getLogger()
      if (value) {
        logger.log("Network Connected")
      }
      else {
        logger.log("Network Disconnected")
      }
    }
  }

  private val networkStateBroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      getLogger().debug("NetworkBroadcaseReceiver onReceive")
      val connected = isNetworkConnected()
      // A lost connection is published only after a delay
      scope.launch(if (connected) 0L else 1000L) {
        connectedState.value = connected
      }
    }
  }

  fun isNetworkConnected(): Boolean {
    // If there is no active network, the null-safe chain gives null, and comparing null with true
    // gives false.
    return getConnectivityManager()
    .activeNetworkInfo
    ?.isConnectedOrConnecting == true
  }

  fun hasRequiredCapabilities(capabilities: NetworkCapabilities): Boolean {
    // On API 28 and later, INTERNET, VALIDATED and NOT_SUSPENDED must all be present. On API 23 to
    // 27, only the first two are required.
    val requiredList = mutableListOf(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requiredList.add(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      requiredList.add(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
    }
    return requiredList.isEmpty() ||
      requiredList.all { capabilities.hasCapability(it) }
  }

  class NetworkConnectedChecker : ConnectivityManager.NetworkCallback() {
    var network: Network? = null

    /**
     * Remembers this network as the one whose capabilities decide the state.
     */
    override fun onAvailable(network: Network) {
      getLogger().debug("onAvailable $network")
      this.network = network
      updateNetworkConnectedState(null)
    }

    override fun onCapabilitiesChanged(
      network: Network,
      networkCapabilities: NetworkCapabilities
    ) {
      // Capabilities are used directly only when they belong to the tracked network. Otherwise the
      // tracked network is queried again.
      if (this.network == network) {
        updateNetworkConnectedState(networkCapabilities)
      }
      else {
        updateNetworkConnectedState(null)
      }
    }

    fun updateNetworkConnectedState(capabilities: NetworkCapabilities?) {
      val connected = if (capabilities != null) {
        hasRequiredCapabilities(capabilities)
      }
      else {
        // With no tracked network, or no capabilities returned for it, the result is false.
        network?.let {
          getConnectivityManager().getNetworkCapabilities(it)
            ?.let { caps -> hasRequiredCapabilities(caps) }
        } ?: false
      }
      // A lost connection is published only after a delay
      scope.launch(if (connected) 0L else 1000L) {
        connectedState.value = connected
      }
    }

    override fun onLost(network: Network) {
      getLogger().debug("onLost : $network")
      // Clears the field only when the lost network is the tracked one, so a late loss of an older
      // network keeps a newer one. The state is then recomputed either way.
      if (this.network == network) {
        this.network = null
      }
      updateNetworkConnectedState(null)
    }

    override fun onUnavailable() {
      getLogger().debug("onUnavailable")
      network = null
      updateNetworkConnectedState(null)
    }
  }

}
