/*
 * Builds the app's whole Compose interface as one lambda that reads state from a single
 * HacViewModel and sends every user action back to it. The uiState flow is collected with
 * lifecycle awareness, and each new value recomposes the tree. While logged out, only the login
 * screen is shown. Otherwise a Scaffold shows top and bottom bars and one screen chosen by the
 * active tab. Permission launchers sit between the talk buttons, the login event and the view
 * model for microphone and location access. The two overlays are placed outside the login check,
 * so they are composed in both states.
 */
package com.example

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.HacBottomBar
import com.example.ui.components.HacTopBar
import com.example.ui.components.JigsawHubDialog
import com.example.ui.components.PanicAlertOverlay
import com.example.ui.screens.AdminScreen
import com.example.ui.screens.AnnouncementsScreen
import com.example.ui.screens.AuthLoginScreen
import com.example.ui.screens.FamilyPortalScreen
import com.example.ui.screens.GeminiAiScreen
import com.example.ui.screens.GuideScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.HotelFlightScreen
import com.example.ui.screens.IdCardScreen
import com.example.ui.screens.MapScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.TasbihScreen
import com.example.ui.screens.WalkieTalkieScreen
import com.example.ui.screens.WalletNotesScreen
import com.example.ui.theme.HacUmreTheme
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.AppNavTab
import com.example.ui.viewmodels.HacViewModel

/**
 * The object only holds the appContent value, so the lambda is created once when the object is
 * initialized and the same instance is returned on every read.
 */
@Suppress("FunctionName", "RedundantVisibilityModifier")
internal object ComposableSingletonsMainActivityKt {
  /**
   * Must run inside a composition whose owner provides a ViewModelStore and an activity result
   * registry, because viewModel() and rememberLauncherForActivityResult read both from composition
   * locals. viewModel() returns the same instance across recompositions and configuration changes
   * for that owner, so uiState survives rotation.
   */
  internal val appContent: @Composable () -> Unit = {
    val vm: HacViewModel = viewModel()
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    val context = androidx.compose.ui.platform.LocalContext.current
    // True while a talk button is held, from its press to its release.
    var walkieHeld by remember { mutableStateOf(false) }
    val recordAudioLauncher =
        rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
        ) { granted ->
          if (granted && walkieHeld) {
            // This runs only after the user answers the system dialog. A denial, or a button
            // released before the answer, leaves recording off and shows nothing.
            vm.startWalkieRecording()
          }
        }
    val startWalkieRecording =
        {
          walkieHeld = true
          val hasPerm =
              androidx.core.content.ContextCompat.checkSelfPermission(
                  context,
                  android.Manifest.permission.RECORD_AUDIO,
              ) == android.content.pm.PackageManager.PERMISSION_GRANTED
          if (hasPerm) {
            // Both the bottom bar and the walkie screen call this lambda, so recording never
            // starts without RECORD_AUDIO. Without the permission, the dialog is shown instead,
            // and recording starts from the launcher callback only if the user grants it while the
            // button is still held.
            vm.startWalkieRecording()
          } else {
            // launch returns at once and the answer arrives later. walkieHeld was already set to
            // true above, so the callback can tell whether this press is still going when the
            // answer comes.
            recordAudioLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
          }
        }
    val stopWalkieRecording =
        {
          walkieHeld = false
          vm.stopWalkieRecordingAndSend()
        }
    val locationLauncher =
        rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
          val anyGranted = result.values.any { it }
          // A user who allows only coarse location still triggers the prayer-time refresh.
          if (anyGranted) {
            // A user who already holds fine location skips the launcher in the effect below, so
            // for that user this call is never reached from this file.
            vm.refreshRealPrayerTimes()
          }
        }
    androidx.compose.runtime.LaunchedEffect(uiState.isLoggedIn) {
      // The effect is keyed on isLoggedIn, so it restarts on every change. It runs on first
      // composition and again after each login. A run where the value is false does nothing.
      if (uiState.isLoggedIn) {
        // Only fine location is checked. A user who granted just coarse location is asked again at
        // each login, and if coarse is still granted the callback refreshes prayer times again.
        val hasFineLocation =
            androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!hasFineLocation) {
          // Both permissions are requested in one call, so the system dialog can offer precise or
          // approximate access. The callback accepts either one.
          locationLauncher.launch(
              arrayOf(
                  android.Manifest.permission.ACCESS_FINE_LOCATION,
                  android.Manifest.permission.ACCESS_COARSE_LOCATION,
              )
          )
        }
      }
    }
    HacUmreTheme(themeMode = uiState.themeMode) {
      // Read inside the theme lambda, so the palette reflects whatever HacUmreTheme provides for
      // the current themeMode.
      val colors = LocalCustomColors.current
      // Until isLoggedIn becomes true, no bars, tabs or talk controls exist. When the view model
      // flips the flag, the next uiState emission swaps the whole tree.
      if (!uiState.isLoggedIn) {
        // Both callbacks pass their arguments straight through in the same order. The eight
        // registration parameters must line up by position with registerUserWithInvitation, and
        // any that share a type can be swapped without a compile error.
        AuthLoginScreen(
            uiState = uiState,
            onLogin = { email, pass -> vm.loginWithEmail(email, pass) },
            onRegisterCode = { email, pass, name, code, phone, passNo, room, blood ->
              vm.registerUserWithInvitation(
                  email,
                  pass,
                  name,
                  code,
                  phone,
                  passNo,
                  room,
                  blood,
              )
            },
        )
      } else {
        // The bars share their tab and hub callbacks with the screens. A tab change from either
        // bar or from HomeScreen goes through vm.selectTab and returns as uiState.activeTab. Both
        // bars open the hub with true, and the hub dialog closes itself with false.
        Scaffold(
            modifier = Modifier.fillMaxSize().background(colors.bg),
            topBar = {
              HacTopBar(
                  uiState = uiState,
                  onTabSelect = { tab -> vm.selectTab(tab) },
                  onToggleMute = { vm.toggleMute() },
                  onSetTheme = { mode -> vm.setTheme(mode) },
                  onToggleHubMenu = { vm.toggleHubMenu(true) },
              )
            },
            bottomBar = {
              HacBottomBar(
                  activeTab = uiState.activeTab,
                  onTabSelect = { tab -> vm.selectTab(tab) },
                  onToggleHubMenu = { vm.toggleHubMenu(true) },
                  onStartWalkieRecording = { startWalkieRecording() },
                  onStopWalkieRecording = { stopWalkieRecording() },
                  onPanicTriggered = { vm.triggerPanic() },
              )
            },
        ) { paddingValues ->
          Box(
              modifier =
                  Modifier.fillMaxSize()
                      .padding(paddingValues)
                      .background(colors.bg),
              contentAlignment = Alignment.TopStart,
          ) {
            // Keyed on activeTab, so each tab change animates from the old screen to the new one.
            // During the transition both contents are composed, each with its own targetTab, and
            // both read the same latest uiState.
            AnimatedContent(
                targetState = uiState.activeTab,
                label = "tabTransition",
            ) { targetTab ->
              when (targetTab) {
                // A when statement over an enum must cover every entry. Adding an AppNavTab value
                // therefore fails to compile until it gets a branch here.
                AppNavTab.HOME -> {
                  // HomeScreen receives onTabSelect, so it can switch tabs through the view model
                  // just as the bars do.
                  HomeScreen(
                      uiState = uiState,
                      onTabSelect = { tab -> vm.selectTab(tab) },
                      onToggleAlarm = { vm.toggleAlarm() },
                      speakText = { text -> vm.speakText(text) },
                  )
                }
                AppNavTab.AI_ASSISTANT -> {
                  // The screen gets only uiState and callbacks. Any chat it shows after a tab
                  // switch has to come from uiState, because AnimatedContent drops the old tab's
                  // composition once the transition ends.
                  GeminiAiScreen(
                      uiState = uiState,
                      onSendChatMessage = { msg -> vm.sendAiMessage(msg) },
                      onClearChat = { vm.clearAiChat() },
                      speakText = { text -> vm.speakText(text) },
                  )
                }
                // onAddCustomHolySite forwards eleven values to addHolySite by position, from name
                // through vTime. Reordering either parameter list swaps fields silently wherever
                // they share a type.
                AppNavTab.MAP -> {
                  MapScreen(
                      uiState = uiState,
                      onSelectSite = { site -> vm.selectHolySite(site) },
                      onToggleCezbe = { vm.toggleCezbeMode() },
                      speakText = { text -> vm.speakText(text) },
                      onAddCustomHolySite = {
                          name,
                          arabic,
                          cat,
                          sum,
                          story,
                          duaAr,
                          duaTr,
                          duaMean,
                          img,
                          vDate,
                          vTime ->
                        vm.addHolySite(
                            name,
                            arabic,
                            cat,
                            sum,
                            story,
                            duaAr,
                            duaTr,
                            duaMean,
                            img,
                            vDate,
                            vTime,
                        )
                      },
                      onUpdateHolySiteImageAndSchedule = { id, img, vDate, vTime ->
                        vm.updateHolySiteImageAndSchedule(id, img, vDate, vTime)
                      },
                  )
                }
                AppNavTab.WALKIE_TALKIE -> {
                  // Uses the same start and stop lambdas as the bottom bar. Both paths share
                  // walkieHeld and the RECORD_AUDIO check, so a press started on one is ended by a
                  // release on the other.
                  WalkieTalkieScreen(
                      uiState = uiState,
                      onStartWalkieRecording = { startWalkieRecording() },
                      onStopWalkieRecording = { stopWalkieRecording() },
                      onSelectChannel = { ch -> vm.selectWalkieChannel(ch) },
                      speakText = { text -> vm.speakText(text) },
                      onAudioPlay = { msgId -> vm.playWalkieAudio(msgId) },
                  )
                }
                AppNavTab.GUIDE -> {
                  // Step selection goes through the view model, so the chosen step comes back in
                  // uiState and stays selected across tab switches.
                  GuideScreen(
                      uiState = uiState,
                      onSelectGuideStep = { step -> vm.selectGuideStep(step) },
                      speakText = { text -> vm.speakText(text) },
                  )
                }
                AppNavTab.TASBIH -> {
                  // The count is advanced and reset only through the view model. The screen shows
                  // whatever count uiState carries for the selected item.
                  TasbihScreen(
                      uiState = uiState,
                      onIncrementTasbih = { vm.incrementTasbih() },
                      onResetTasbih = { vm.resetTasbih() },
                      onSelectTasbihItem = { item -> vm.selectTasbihItem(item) },
                  )
                }
                // Only speech is wired for this screen and the next one. They render uiState and
                // change nothing else.
                AppNavTab.ID_CARD -> {
                  IdCardScreen(uiState = uiState, speakText = { text -> vm.speakText(text) })
                }
                AppNavTab.LOGISTICS -> {
                  HotelFlightScreen(uiState = uiState, speakText = { text -> vm.speakText(text) })
                }
                AppNavTab.WALLET_NOTES -> {
                  // Expenses and notes are added with their field values and deleted by id. Each
                  // lambda keeps its arguments in the order the view model method takes them.
                  WalletNotesScreen(
                      uiState = uiState,
                      onAddExpense = { title, amt, cat -> vm.addExpense(title, amt, cat) },
                      onDeleteExpense = { id -> vm.deleteExpense(id) },
                      onAddNote = { title, content, isDua -> vm.addNote(title, content, isDua) },
                      onDeleteNote = { id -> vm.deleteNote(id) },
                  )
                }
                AppNavTab.ANNOUNCEMENTS -> {
                  // Only speech is wired here. New announcements come from the admin screen
                  // through addAnnouncement.
                  AnnouncementsScreen(
                      uiState = uiState,
                      speakText = { text -> vm.speakText(text) },
                  )
                }
                AppNavTab.ADMIN -> {
                  // Each admin action maps to one view model method with the same arguments in the
                  // same order. createAgency and redeemInvitationCode each take eight values and
                  // generateInvitationCode takes seven. onAddPilgrimToGroup maps to
                  // addPilgrimDirect under a different name.
                  AdminScreen(
                      uiState = uiState,
                      onAddAnnouncement = { title, content, type ->
                        vm.addAnnouncement(title, content, type)
                      },
                      onSetRole = { role -> vm.setUserRole(role) },
                      onResolvePanic = { vm.resolvePanic() },
                      onResolveSpecificPanic = { pid -> vm.resolveSpecificPanic(pid) },
                      onCreateAgency = {
                          name,
                          lic,
                          mgr,
                          pTr,
                          pSau,
                          mH,
                          mdH,
                          q ->
                        vm.createAgency(name, lic, mgr, pTr, pSau, mH, mdH, q)
                      },
                      onToggleAgencyStatus = { aId -> vm.toggleAgencyStatus(aId) },
                      onToggleAgencyAi = { aId -> vm.toggleAgencyAiAssistant(aId) },
                      onToggleAgencyWalkie = { aId -> vm.toggleAgencyWalkie(aId) },
                      onSelectAgency = { aId -> vm.selectAgency(aId) },
                      onGenerateInvitationCode = {
                          aId,
                          code,
                          grp,
                          mH,
                          mdH,
                          maxU,
                          note ->
                        vm.generateInvitationCode(aId, code, grp, mH, mdH, maxU, note)
                      },
                      onToggleInvitationCode = { codeId ->
                        vm.toggleInvitationCode(codeId)
                      },
                      onDeleteInvitationCode = { codeId ->
                        vm.deleteInvitationCode(codeId)
                      },
                      onRedeemInvitationCode = {
                          code,
                          name,
                          pass,
                          visa,
                          phone,
                          blood,
                          rM,
                          rMed ->
                        vm.redeemInvitationCode(code, name, pass, visa, phone, blood, rM, rMed)
                      },
                      onAddPilgrimToGroup = { aId, name, pass, phone, room, blood ->
                        vm.addPilgrimDirect(aId, name, pass, phone, room, blood)
                      },
                      onBulkImportPilgrims = { aId, text ->
                        vm.bulkImportPilgrims(aId, text)
                      },
                      onExportPilgrims = { aId -> vm.exportPilgrimsAsCsv(aId) },
                      onRemovePilgrim = { uId -> vm.removePilgrim(uId) },
                      onClearFeedback = { vm.clearFeedback() },
                      speakText = { text -> vm.speakText(text) },
                  )
                }
                AppNavTab.FAMILY_PORTAL -> {
                  // The messaging, live-status, video-call and token callbacks each forward to
                  // their view model method unchanged. Call state is read back through uiState.
                  FamilyPortalScreen(
                      uiState = uiState,
                      onSendFamilyMessage = { text, isDua ->
                        vm.sendFamilyMessage(text, isDua)
                      },
                      onUpdateFamilyLiveStatus = { status ->
                        vm.updateFamilyLiveStatus(status)
                      },
                      onStartFamilyVideoCall = { vm.startFamilyVideoCall() },
                      onEndFamilyVideoCall = { vm.endFamilyVideoCall() },
                      onGenerateNewFamilyToken = { vm.generateNewFamilyToken() },
                      speakText = { text -> vm.speakText(text) },
                  )
                }
                AppNavTab.SETTINGS -> {
                  // Settings shares setTheme and toggleMute with the top bar, so a change made in
                  // either place reaches both through uiState. Once logout clears isLoggedIn, the
                  // login screen replaces this layout and the location effect restarts with false.
                  SettingsScreen(
                      uiState = uiState,
                      onSetTheme = { mode -> vm.setTheme(mode) },
                      onToggleMute = { vm.toggleMute() },
                      onToggleAlarm = { vm.toggleAlarm() },
                      onToggleFallDetection = { vm.toggleFallDetection() },
                      onToggleCezbe = { vm.toggleCezbeMode() },
                      onLogout = { vm.logout() },
                  )
                }
              }
            }
          }
        }
      }
      // Overlays
      JigsawHubDialog(
          isHubMenuOpen = uiState.isHubMenuOpen,
          activeTab = uiState.activeTab,
          onToggleHubMenu = { vm.toggleHubMenu(false) },
          onTabSelect = { tab -> vm.selectTab(tab) },
      )
      // Panic starts from the bottom bar and can be ended here or from the admin screen, through
      // resolvePanic or resolveSpecificPanic. Because this overlay sits outside the login check,
      // it still shows while isPanicActive is true after logout.
      PanicAlertOverlay(
          isPanicActive = uiState.isPanicActive,
          onResolvePanic = { vm.resolvePanic() },
      )
    }
  }
}
