/*
 * Connects the settings screen layout to typed Java references so callers can reach its views
 * without looking up ids themselves. A caller either uses inflate, which builds the view tree from
 * R.layout.activity_settings and hands it to bind, or calls bind directly on a tree it already
 * inflated. bind looks up 56 child views by id in a fixed order and passes them all to the private
 * constructor, which stores them in public final fields. Apart from those references the class
 * holds no state and reads or writes no view contents. A layout lacking any required id makes bind
 * throw, so no instance ever exists with an absent view.
 */
package com.talbevio.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbevio.android.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot. Because the
 * constructor is private and only bind calls it, every instance has passed all 56 lookups plus the
 * LinearLayout cast of the root.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it with its concrete LinearLayout
   * type instead of plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is final and assigned once, in the constructor, from the view bind
   * found under the matching R.id name. The reference cannot be reassigned, but the view it points
   * to stays fully mutable, so callers read and change checked state, text and selection through
   * it directly.
   */
  @NonNull
  public final SwitchMaterial autoCompleteOutboundSwitch;

  @NonNull
  public final SwitchMaterial autoHideControlPanelSwitch;

  @NonNull
  public final SwitchMaterial autoRevealPhoneSwitch;

  /**
   * The only BottomNavigationView in the binding; this class attaches no item listener to it, so
   * any navigation handling has to be installed by the code that holds the binding.
   */
  @NonNull
  public final BottomNavigationView bottomNav;

  /**
   * EditText fields hold whatever the user typed as text; nothing here parses or range-checks
   * them, so numeric input must be parsed and validated wherever their values are read.
   */
  @NonNull
  public final EditText cacheRefreshIntervalEdit;

  @NonNull
  public final EditText downloadNameDaysEdit;

  /**
   * Spinner fields arrive without an adapter from this class; until a caller sets one, there are
   * no entries to select.
   */
  @NonNull
  public final Spinner durationSpinner;

  @NonNull
  public final SwitchMaterial enableCustomerScreenSwitch;

  @NonNull
  public final SwitchMaterial enableDownloadNameSwitch;

  @NonNull
  public final EditText ewappSuccessTimeoutEdit;

  @NonNull
  public final SwitchMaterial inboundConfirmBeepSwitch;

  @NonNull
  public final Spinner inboundConfirmColorSpinner;

  @NonNull
  public final EditText inboundConfirmDelayEdit;

  @NonNull
  public final EditText inboundConfirmIntervalEdit;

  @NonNull
  public final SwitchMaterial largeTextOverlaySwitch;

  /**
   * From here, several prefixes (lightbarFail, lightbarSuccess, locationSuccess, outboundComplete,
   * outboundFail, outboundNoTag, outboundSuccess, sameName, trackingScan) each own a SpeakEdit, a
   * TimesEdit and a TypeSpinner field, nine triples in total. The binding treats each of the 27 as
   * an independent view.
   */
  @NonNull
  public final EditText lightbarFailSpeakEdit;

  @NonNull
  public final EditText lightbarFailTimesEdit;

  @NonNull
  public final Spinner lightbarFailTypeSpinner;

  @NonNull
  public final EditText lightbarSuccessSpeakEdit;

  @NonNull
  public final EditText lightbarSuccessTimesEdit;

  @NonNull
  public final Spinner lightbarSuccessTypeSpinner;

  @NonNull
  public final EditText locationSuccessSpeakEdit;

  @NonNull
  public final EditText locationSuccessTimesEdit;

  @NonNull
  public final Spinner locationSuccessTypeSpinner;

  @NonNull
  public final SwitchMaterial outboundBeepSwitch;

  @NonNull
  public final Spinner outboundColorSpinner;

  @NonNull
  public final EditText outboundCompleteSpeakEdit;

  @NonNull
  public final EditText outboundCompleteTimesEdit;

  @NonNull
  public final Spinner outboundCompleteTypeSpinner;

  @NonNull
  public final SwitchMaterial outboundConfirmBeepSwitch;

  @NonNull
  public final Spinner outboundConfirmColorSpinner;

  @NonNull
  public final EditText outboundConfirmDelayEdit;

  @NonNull
  public final EditText outboundConfirmIntervalEdit;

  @NonNull
  public final EditText outboundFailSpeakEdit;

  @NonNull
  public final EditText outboundFailTimesEdit;

  @NonNull
  public final Spinner outboundFailTypeSpinner;

  @NonNull
  public final EditText outboundIntervalEdit;

  @NonNull
  public final EditText outboundNoTagSpeakEdit;

  @NonNull
  public final EditText outboundNoTagTimesEdit;

  @NonNull
  public final Spinner outboundNoTagTypeSpinner;

  @NonNull
  public final EditText outboundSuccessSpeakEdit;

  @NonNull
  public final EditText outboundSuccessTimesEdit;

  @NonNull
  public final Spinner outboundSuccessTypeSpinner;

  @NonNull
  public final SwitchMaterial reciteLocationsSwitch;

  @NonNull
  public final EditText sameNameSpeakEdit;

  @NonNull
  public final EditText sameNameTimesEdit;

  @NonNull
  public final Spinner sameNameTypeSpinner;

  /**
   * Declared as Button, so the layout element with id saveBtn must be a Button or a subclass; this
   * class registers no click listener on it.
   */
  @NonNull
  public final Button saveBtn;

  @NonNull
  public final SwitchMaterial sayNoTagSwitch;

  @NonNull
  public final SwitchMaterial scanPinSwitch;

  /**
   * A TextView reference only; this class never sets its text.
   */
  @NonNull
  public final TextView statusText;

  /**
   * Typed as SwipeRefreshLayout from the androidx library; the binding installs no refresh
   * listener and never toggles the refreshing indicator.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final EditText tagScanTimeoutEdit;

  @NonNull
  public final EditText trackingScanSpeakEdit;

  @NonNull
  public final EditText trackingScanTimesEdit;

  @NonNull
  public final Spinner trackingScanTypeSpinner;

  /**
   * Parameter order must match the argument list in bind exactly. Many neighbouring parameters
   * share a type, such as runs of EditText, so swapping two arguments still compiles but silently
   * wires the wrong view into a field. Adding a view means changing the field, this signature, the
   * assignments, a lookup and the call in bind together.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchMaterial autoCompleteOutboundSwitch,
      @NonNull SwitchMaterial autoHideControlPanelSwitch,
      @NonNull SwitchMaterial autoRevealPhoneSwitch, @NonNull BottomNavigationView bottomNav,
      @NonNull EditText cacheRefreshIntervalEdit, @NonNull EditText downloadNameDaysEdit,
      @NonNull Spinner durationSpinner, @NonNull SwitchMaterial enableCustomerScreenSwitch,
      @NonNull SwitchMaterial enableDownloadNameSwitch, @NonNull EditText ewappSuccessTimeoutEdit,
      @NonNull SwitchMaterial inboundConfirmBeepSwitch,
      @NonNull Spinner inboundConfirmColorSpinner, @NonNull EditText inboundConfirmDelayEdit,
      @NonNull EditText inboundConfirmIntervalEdit, @NonNull SwitchMaterial largeTextOverlaySwitch,
      @NonNull EditText lightbarFailSpeakEdit, @NonNull EditText lightbarFailTimesEdit,
      @NonNull Spinner lightbarFailTypeSpinner, @NonNull EditText lightbarSuccessSpeakEdit,
      @NonNull EditText lightbarSuccessTimesEdit, @NonNull Spinner lightbarSuccessTypeSpinner,
      @NonNull EditText locationSuccessSpeakEdit, @NonNull EditText locationSuccessTimesEdit,
      @NonNull Spinner locationSuccessTypeSpinner, @NonNull SwitchMaterial outboundBeepSwitch,
      @NonNull Spinner outboundColorSpinner, @NonNull EditText outboundCompleteSpeakEdit,
      @NonNull EditText outboundCompleteTimesEdit,
      @NonNull Spinner outboundCompleteTypeSpinner,
      @NonNull SwitchMaterial outboundConfirmBeepSwitch,
      @NonNull Spinner outboundConfirmColorSpinner, @NonNull EditText outboundConfirmDelayEdit,
      @NonNull EditText outboundConfirmIntervalEdit, @NonNull EditText outboundFailSpeakEdit,
      @NonNull EditText outboundFailTimesEdit, @NonNull Spinner outboundFailTypeSpinner,
      @NonNull EditText outboundIntervalEdit, @NonNull EditText outboundNoTagSpeakEdit,
      @NonNull EditText outboundNoTagTimesEdit, @NonNull Spinner outboundNoTagTypeSpinner,
      @NonNull EditText outboundSuccessSpeakEdit, @NonNull EditText outboundSuccessTimesEdit,
      @NonNull Spinner outboundSuccessTypeSpinner, @NonNull SwitchMaterial reciteLocationsSwitch,
      @NonNull EditText sameNameSpeakEdit, @NonNull EditText sameNameTimesEdit,
      @NonNull Spinner sameNameTypeSpinner, @NonNull Button saveBtn,
      @NonNull SwitchMaterial sayNoTagSwitch, @NonNull SwitchMaterial scanPinSwitch,
      @NonNull TextView statusText, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull EditText tagScanTimeoutEdit, @NonNull EditText trackingScanSpeakEdit,
      @NonNull EditText trackingScanTimesEdit, @NonNull Spinner trackingScanTypeSpinner) {
    // Plain one-to-one assignments with no copying or checks; the non-null guarantee comes from
    // bind having rejected any null lookup before calling here.
    this.rootView = rootView;
    this.autoCompleteOutboundSwitch = autoCompleteOutboundSwitch;
    this.autoHideControlPanelSwitch = autoHideControlPanelSwitch;
    this.autoRevealPhoneSwitch = autoRevealPhoneSwitch;
    this.bottomNav = bottomNav;
    this.cacheRefreshIntervalEdit = cacheRefreshIntervalEdit;
    this.downloadNameDaysEdit = downloadNameDaysEdit;
    this.durationSpinner = durationSpinner;
    this.enableCustomerScreenSwitch = enableCustomerScreenSwitch;
    this.enableDownloadNameSwitch = enableDownloadNameSwitch;
    this.ewappSuccessTimeoutEdit = ewappSuccessTimeoutEdit;
    this.inboundConfirmBeepSwitch = inboundConfirmBeepSwitch;
    this.inboundConfirmColorSpinner = inboundConfirmColorSpinner;
    this.inboundConfirmDelayEdit = inboundConfirmDelayEdit;
    this.inboundConfirmIntervalEdit = inboundConfirmIntervalEdit;
    this.largeTextOverlaySwitch = largeTextOverlaySwitch;
    this.lightbarFailSpeakEdit = lightbarFailSpeakEdit;
    this.lightbarFailTimesEdit = lightbarFailTimesEdit;
    this.lightbarFailTypeSpinner = lightbarFailTypeSpinner;
    this.lightbarSuccessSpeakEdit = lightbarSuccessSpeakEdit;
    this.lightbarSuccessTimesEdit = lightbarSuccessTimesEdit;
    this.lightbarSuccessTypeSpinner = lightbarSuccessTypeSpinner;
    this.locationSuccessSpeakEdit = locationSuccessSpeakEdit;
    this.locationSuccessTimesEdit = locationSuccessTimesEdit;
    this.locationSuccessTypeSpinner = locationSuccessTypeSpinner;
    this.outboundBeepSwitch = outboundBeepSwitch;
    this.outboundColorSpinner = outboundColorSpinner;
    this.outboundCompleteSpeakEdit = outboundCompleteSpeakEdit;
    this.outboundCompleteTimesEdit = outboundCompleteTimesEdit;
    this.outboundCompleteTypeSpinner = outboundCompleteTypeSpinner;
    this.outboundConfirmBeepSwitch = outboundConfirmBeepSwitch;
    this.outboundConfirmColorSpinner = outboundConfirmColorSpinner;
    this.outboundConfirmDelayEdit = outboundConfirmDelayEdit;
    this.outboundConfirmIntervalEdit = outboundConfirmIntervalEdit;
    this.outboundFailSpeakEdit = outboundFailSpeakEdit;
    this.outboundFailTimesEdit = outboundFailTimesEdit;
    this.outboundFailTypeSpinner = outboundFailTypeSpinner;
    this.outboundIntervalEdit = outboundIntervalEdit;
    this.outboundNoTagSpeakEdit = outboundNoTagSpeakEdit;
    this.outboundNoTagTimesEdit = outboundNoTagTimesEdit;
    this.outboundNoTagTypeSpinner = outboundNoTagTypeSpinner;
    this.outboundSuccessSpeakEdit = outboundSuccessSpeakEdit;
    this.outboundSuccessTimesEdit = outboundSuccessTimesEdit;
    this.outboundSuccessTypeSpinner = outboundSuccessTypeSpinner;
    this.reciteLocationsSwitch = reciteLocationsSwitch;
    this.sameNameSpeakEdit = sameNameSpeakEdit;
    this.sameNameTimesEdit = sameNameTimesEdit;
    this.sameNameTypeSpinner = sameNameTypeSpinner;
    this.saveBtn = saveBtn;
    this.sayNoTagSwitch = sayNoTagSwitch;
    this.scanPinSwitch = scanPinSwitch;
    this.statusText = statusText;
    this.swipeRefresh = swipeRefresh;
    this.tagScanTimeoutEdit = tagScanTimeoutEdit;
    this.trackingScanSpeakEdit = trackingScanSpeakEdit;
    this.trackingScanTimesEdit = trackingScanTimesEdit;
    this.trackingScanTypeSpinner = trackingScanTypeSpinner;
  }

  /**
   * Returns the same LinearLayout instance on every call, the one passed to bind, so it can be
   * handed to Activity.setContentView or added to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for the common activity case: no parent and no attachment.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no ViewGroup from which to build LayoutParams, so layout
    // attributes on the root element of activity_settings are not resolved against any parent
    // until the view is later attached.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates, optionally attaches, then binds. When attachToParent is true the parent must be
   * non-null, since parent.addView is called on it directly.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment so inflate returns the inflated root itself rather than
    // the parent. The parent argument is still used by LayoutInflater to produce LayoutParams
    // suited to that parent type.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attachment is done by hand after inflation, which keeps root pointing at the layout's own
    // top view whichever way attachToParent is set.
    if (attachToParent) {
      parent.addView(root);
    }
    // Resolution of all child views is delegated to bind, so both inflate overloads and direct
    // bind calls go through the same checks.
    return bind(root);
  }

  /**
   * Precondition: rootView must be the top of a tree built from a layout carrying all 56 ids
   * below, and it must itself be a LinearLayout. A missing id throws NullPointerException. A view
   * whose id matches but whose class differs from the declared type throws ClassCastException.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing ends the block with its id.
    int id;
    // A labeled block rather than a loop: any break missingId jumps straight past the return to
    // the error path. Reaching the return at the bottom means every lookup in between succeeded.
    missingId: {
      // The int id is reassigned before every lookup, so at a break it holds exactly the id that
      // was not found. Lookups run in alphabetical order of field names, which decides which id is
      // reported when several are absent. Example: if both bottomNav and saveBtn are missing,
      // bottomNav is checked first and its id is the one reported.
      id = R.id.autoCompleteOutboundSwitch;
      // findChildViewById is generic and its return type is inferred from the variable, so the
      // cast to SwitchMaterial happens at this assignment. A view with this id but another class
      // fails here with ClassCastException, not with the null path below.
      SwitchMaterial autoCompleteOutboundSwitch = ViewBindings.findChildViewById(rootView, id);
      // Null from findChildViewById means no view with this id was found among rootView's
      // children. Leaving the block at the first such case means later lookups are skipped
      // entirely.
      if (autoCompleteOutboundSwitch == null) {
        break missingId;
      }

      id = R.id.autoHideControlPanelSwitch;
      SwitchMaterial autoHideControlPanelSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoHideControlPanelSwitch == null) {
        break missingId;
      }

      id = R.id.autoRevealPhoneSwitch;
      SwitchMaterial autoRevealPhoneSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoRevealPhoneSwitch == null) {
        break missingId;
      }

      // Lookups for the remaining fields repeat the same three steps, assign id, find, break on
      // null, one view each, ending with trackingScanTypeSpinner.
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.cacheRefreshIntervalEdit;
      EditText cacheRefreshIntervalEdit = ViewBindings.findChildViewById(rootView, id);
      if (cacheRefreshIntervalEdit == null) {
        break missingId;
      }

      id = R.id.downloadNameDaysEdit;
      EditText downloadNameDaysEdit = ViewBindings.findChildViewById(rootView, id);
      if (downloadNameDaysEdit == null) {
        break missingId;
      }

      id = R.id.durationSpinner;
      Spinner durationSpinner = ViewBindings.findChildViewById(rootView, id);
      if (durationSpinner == null) {
        break missingId;
      }

      id = R.id.enableCustomerScreenSwitch;
      SwitchMaterial enableCustomerScreenSwitch = ViewBindings.findChildViewById(rootView, id);
      if (enableCustomerScreenSwitch == null) {
        break missingId;
      }

      id = R.id.enableDownloadNameSwitch;
      SwitchMaterial enableDownloadNameSwitch = ViewBindings.findChildViewById(rootView, id);
      if (enableDownloadNameSwitch == null) {
        break missingId;
      }

      id = R.id.ewappSuccessTimeoutEdit;
      EditText ewappSuccessTimeoutEdit = ViewBindings.findChildViewById(rootView, id);
      if (ewappSuccessTimeoutEdit == null) {
        break missingId;
      }

      id = R.id.inboundConfirmBeepSwitch;
      SwitchMaterial inboundConfirmBeepSwitch = ViewBindings.findChildViewById(rootView, id);
      if (inboundConfirmBeepSwitch == null) {
        break missingId;
      }

      id = R.id.inboundConfirmColorSpinner;
      Spinner inboundConfirmColorSpinner = ViewBindings.findChildViewById(rootView, id);
      if (inboundConfirmColorSpinner == null) {
        break missingId;
      }

      id = R.id.inboundConfirmDelayEdit;
      EditText inboundConfirmDelayEdit = ViewBindings.findChildViewById(rootView, id);
      if (inboundConfirmDelayEdit == null) {
        break missingId;
      }

      id = R.id.inboundConfirmIntervalEdit;
      EditText inboundConfirmIntervalEdit = ViewBindings.findChildViewById(rootView, id);
      if (inboundConfirmIntervalEdit == null) {
        break missingId;
      }

      id = R.id.largeTextOverlaySwitch;
      SwitchMaterial largeTextOverlaySwitch = ViewBindings.findChildViewById(rootView, id);
      if (largeTextOverlaySwitch == null) {
        break missingId;
      }

      id = R.id.lightbarFailSpeakEdit;
      EditText lightbarFailSpeakEdit = ViewBindings.findChildViewById(rootView, id);
      if (lightbarFailSpeakEdit == null) {
        break missingId;
      }

      id = R.id.lightbarFailTimesEdit;
      EditText lightbarFailTimesEdit = ViewBindings.findChildViewById(rootView, id);
      if (lightbarFailTimesEdit == null) {
        break missingId;
      }

      id = R.id.lightbarFailTypeSpinner;
      Spinner lightbarFailTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (lightbarFailTypeSpinner == null) {
        break missingId;
      }

      id = R.id.lightbarSuccessSpeakEdit;
      EditText lightbarSuccessSpeakEdit = ViewBindings.findChildViewById(rootView, id);
      if (lightbarSuccessSpeakEdit == null) {
        break missingId;
      }

      id = R.id.lightbarSuccessTimesEdit;
      EditText lightbarSuccessTimesEdit = ViewBindings.findChildViewById(rootView, id);
      if (lightbarSuccessTimesEdit == null) {
        break missingId;
      }

      id = R.id.lightbarSuccessTypeSpinner;
      Spinner lightbarSuccessTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (lightbarSuccessTypeSpinner == null) {
        break missingId;
      }

      id = R.id.locationSuccessSpeakEdit;
      EditText locationSuccessSpeakEdit = ViewBindings.findChildViewById(rootView, id);
      if (locationSuccessSpeakEdit == null) {
        break missingId;
      }

      id = R.id.locationSuccessTimesEdit;
      EditText locationSuccessTimesEdit = ViewBindings.findChildViewById(rootView, id);
      if (locationSuccessTimesEdit == null) {
        break missingId;
      }

      id = R.id.locationSuccessTypeSpinner;
      Spinner locationSuccessTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (locationSuccessTypeSpinner == null) {
        break missingId;
      }

      id = R.id.outboundBeepSwitch;
      SwitchMaterial outboundBeepSwitch = ViewBindings.findChildViewById(rootView, id);
      if (outboundBeepSwitch == null) {
        break missingId;
      }

      id = R.id.outboundColorSpinner;
      Spinner outboundColorSpinner = ViewBindings.findChildViewById(rootView, id);
      if (outboundColorSpinner == null) {
        break missingId;
      }

      id = R.id.outboundCompleteSpeakEdit;
      EditText outboundCompleteSpeakEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundCompleteSpeakEdit == null) {
        break missingId;
      }

      id = R.id.outboundCompleteTimesEdit;
      EditText outboundCompleteTimesEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundCompleteTimesEdit == null) {
        break missingId;
      }

      id = R.id.outboundCompleteTypeSpinner;
      Spinner outboundCompleteTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (outboundCompleteTypeSpinner == null) {
        break missingId;
      }

      id = R.id.outboundConfirmBeepSwitch;
      SwitchMaterial outboundConfirmBeepSwitch = ViewBindings.findChildViewById(rootView, id);
      if (outboundConfirmBeepSwitch == null) {
        break missingId;
      }

      id = R.id.outboundConfirmColorSpinner;
      Spinner outboundConfirmColorSpinner = ViewBindings.findChildViewById(rootView, id);
      if (outboundConfirmColorSpinner == null) {
        break missingId;
      }

      id = R.id.outboundConfirmDelayEdit;
      EditText outboundConfirmDelayEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundConfirmDelayEdit == null) {
        break missingId;
      }

      id = R.id.outboundConfirmIntervalEdit;
      EditText outboundConfirmIntervalEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundConfirmIntervalEdit == null) {
        break missingId;
      }

      id = R.id.outboundFailSpeakEdit;
      EditText outboundFailSpeakEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundFailSpeakEdit == null) {
        break missingId;
      }

      id = R.id.outboundFailTimesEdit;
      EditText outboundFailTimesEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundFailTimesEdit == null) {
        break missingId;
      }

      id = R.id.outboundFailTypeSpinner;
      Spinner outboundFailTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (outboundFailTypeSpinner == null) {
        break missingId;
      }

      id = R.id.outboundIntervalEdit;
      EditText outboundIntervalEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundIntervalEdit == null) {
        break missingId;
      }

      id = R.id.outboundNoTagSpeakEdit;
      EditText outboundNoTagSpeakEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundNoTagSpeakEdit == null) {
        break missingId;
      }

      id = R.id.outboundNoTagTimesEdit;
      EditText outboundNoTagTimesEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundNoTagTimesEdit == null) {
        break missingId;
      }

      id = R.id.outboundNoTagTypeSpinner;
      Spinner outboundNoTagTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (outboundNoTagTypeSpinner == null) {
        break missingId;
      }

      id = R.id.outboundSuccessSpeakEdit;
      EditText outboundSuccessSpeakEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundSuccessSpeakEdit == null) {
        break missingId;
      }

      id = R.id.outboundSuccessTimesEdit;
      EditText outboundSuccessTimesEdit = ViewBindings.findChildViewById(rootView, id);
      if (outboundSuccessTimesEdit == null) {
        break missingId;
      }

      id = R.id.outboundSuccessTypeSpinner;
      Spinner outboundSuccessTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (outboundSuccessTypeSpinner == null) {
        break missingId;
      }

      id = R.id.reciteLocationsSwitch;
      SwitchMaterial reciteLocationsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (reciteLocationsSwitch == null) {
        break missingId;
      }

      id = R.id.sameNameSpeakEdit;
      EditText sameNameSpeakEdit = ViewBindings.findChildViewById(rootView, id);
      if (sameNameSpeakEdit == null) {
        break missingId;
      }

      id = R.id.sameNameTimesEdit;
      EditText sameNameTimesEdit = ViewBindings.findChildViewById(rootView, id);
      if (sameNameTimesEdit == null) {
        break missingId;
      }

      id = R.id.sameNameTypeSpinner;
      Spinner sameNameTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sameNameTypeSpinner == null) {
        break missingId;
      }

      // Found like the switches and edits; a layout where saveBtn is, say, an ImageView fails at
      // this assignment with ClassCastException.
      id = R.id.saveBtn;
      Button saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.sayNoTagSwitch;
      SwitchMaterial sayNoTagSwitch = ViewBindings.findChildViewById(rootView, id);
      if (sayNoTagSwitch == null) {
        break missingId;
      }

      id = R.id.scanPinSwitch;
      SwitchMaterial scanPinSwitch = ViewBindings.findChildViewById(rootView, id);
      if (scanPinSwitch == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Only the SwipeRefreshLayout itself is required here. Views found through findChildViewById
      // need not be its children, since every lookup starts from rootView.
      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tagScanTimeoutEdit;
      EditText tagScanTimeoutEdit = ViewBindings.findChildViewById(rootView, id);
      if (tagScanTimeoutEdit == null) {
        break missingId;
      }

      id = R.id.trackingScanSpeakEdit;
      EditText trackingScanSpeakEdit = ViewBindings.findChildViewById(rootView, id);
      if (trackingScanSpeakEdit == null) {
        break missingId;
      }

      id = R.id.trackingScanTimesEdit;
      EditText trackingScanTimesEdit = ViewBindings.findChildViewById(rootView, id);
      if (trackingScanTimesEdit == null) {
        break missingId;
      }

      // Final lookup; after it passes, all 56 locals are non-null and control falls through to the
      // constructor call.
      id = R.id.trackingScanTypeSpinner;
      Spinner trackingScanTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (trackingScanTypeSpinner == null) {
        break missingId;
      }

      // The cast of rootView to LinearLayout is the last check and runs only after every child
      // lookup has succeeded. A layout whose top element is another ViewGroup therefore reports a
      // ClassCastException here, not a missing id.
      return new ActivitySettingsBinding((LinearLayout) rootView, autoCompleteOutboundSwitch,
          autoHideControlPanelSwitch, autoRevealPhoneSwitch, bottomNav, cacheRefreshIntervalEdit,
          downloadNameDaysEdit, durationSpinner, enableCustomerScreenSwitch,
          enableDownloadNameSwitch, ewappSuccessTimeoutEdit, inboundConfirmBeepSwitch,
          inboundConfirmColorSpinner, inboundConfirmDelayEdit, inboundConfirmIntervalEdit,
          largeTextOverlaySwitch, lightbarFailSpeakEdit, lightbarFailTimesEdit,
          lightbarFailTypeSpinner, lightbarSuccessSpeakEdit, lightbarSuccessTimesEdit,
          lightbarSuccessTypeSpinner, locationSuccessSpeakEdit, locationSuccessTimesEdit,
          locationSuccessTypeSpinner, outboundBeepSwitch, outboundColorSpinner,
          outboundCompleteSpeakEdit, outboundCompleteTimesEdit, outboundCompleteTypeSpinner,
          outboundConfirmBeepSwitch, outboundConfirmColorSpinner, outboundConfirmDelayEdit,
          outboundConfirmIntervalEdit, outboundFailSpeakEdit, outboundFailTimesEdit,
          outboundFailTypeSpinner, outboundIntervalEdit, outboundNoTagSpeakEdit,
          outboundNoTagTimesEdit, outboundNoTagTypeSpinner, outboundSuccessSpeakEdit,
          outboundSuccessTimesEdit, outboundSuccessTypeSpinner, reciteLocationsSwitch,
          sameNameSpeakEdit, sameNameTimesEdit, sameNameTypeSpinner, saveBtn, sayNoTagSwitch,
          scanPinSwitch, statusText, swipeRefresh, tagScanTimeoutEdit, trackingScanSpeakEdit,
          trackingScanTimesEdit, trackingScanTypeSpinner);
    }
    // Reached only through a break, so id is the first absent view in lookup order. If the layout
    // lacked autoCompleteOutboundSwitch, id would still equal R.id.autoCompleteOutboundSwitch from
    // the very first assignment, and getResourceName turns that integer into its package-qualified
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, not the integer id. For a layout missing the
    // save button it reads "Missing required view with ID: com.talbevio.android:id/saveBtn".
    // NullPointerException is thrown rather than returning null, so callers never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
