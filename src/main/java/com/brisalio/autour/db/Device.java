/*
 * Wraps an Application record and exposes its settings through snake_case accessors, each a direct
 * delegation to one Application method, plus a few fixed values. The constructor guarantees a
 * non-null Application, so every accessor can delegate without checks. equals compares two devices
 * setting by setting through these accessors, not by the identity of the wrapped record.
 */
package com.brisalio.autour.db;

import com.brisalio.component.GeoUtil;

public class Device
{
	/**
	 * Update periods are kept as strings here, the same type the period accessors below return.
	 */
	public static final String DEFAULT_UPDATE_FREQ_WHEN_CHARGING = "60";
	public static final String DEFAULT_UPDATE_FREQ_WHEN_NOT_CHARGING = "60";

	private Application application;

	public Device(Application application)
	{
		// A null argument is replaced by a fresh Application, so the field is never null and the
		// delegating accessors need no null checks.
		if (application != null)
			this.application = application;
		else
			this.application = new Application();
	}

	public boolean is_auto_update()
	{
		return this.application.shouldAutoUpdate();
	}

	public boolean is_cache_all()
	{
		return this.application.shouldCacheAll();
	}

	public boolean is_disabled()
	{
		return this.application.isDisabled();
	}

	public boolean is_rental()
	{
		return this.application.isRental();
	}

	public boolean is_force_language_selection()
	{
		return this.application.shouldForceLanguageSelection();
	}

	public boolean does_post_headers()
	{
		return this.application.shouldPostHeaders();
	}

	public boolean is_free_iap()
	{
		return this.application.isFreeIAP();
	}

	public String custom_gps_center()
	{
		GeoUtil.Coordinate c = this.application.getGPSCenter();

		// A present center becomes latitude, the letter x, then longitude; for example 45.5 and
		// -73.6 give "45.5x-73.6". An absent center gives the empty string, which equals compares
		// like any other value.
		if (c != null)
			return c.latitude + "x" + c.longitude;

		return "";
	}

	public boolean enabled_alerts_on_unplug()
	{
		return this.application.showAlertsOnUnplug();
	}

	public boolean enabled_links()
	{
		return this.application.enableLinks();
	}

	public boolean enabled_sharing()
	{
		return this.application.enableSharing();
	}

	public boolean enabled_zoom()
	{
		return this.application.enableZoom();
	}

	public boolean is_update_on_startup()
	{
		return this.application.updateOnStartup();
	}

	public boolean is_update_on_resume()
	{
		return this.application.updateOnResume();
	}

	public boolean is_update_on_start_charge()
	{
		return this.application.updateOnStartCharge();
	}

	public boolean is_update_on_stop_charge()
	{
		return this.application.updateOnStopCharge();
	}

	public String get_update_period_when_charging()
	{
		return this.application.updatePeriodWhenCharging();
	}

	public String get_update_period_when_not_charging()
	{
		return this.application.updatePeriodWhenNotCharging();
	}

	public String get_notification_environment()
	{
		return this.application.getNotificationEnvironment();
	}

	public String get_dev_flag()
	{
		return this.application.getDevFlag();
	}

	/**
	 * Fixed at false here, as is can_access_head, and the snapshot uid is fixed at 0; equals still
	 * compares all three, so for plain Device instances those comparisons always match.
	 */
	public boolean can_access_staging() {
		return false;
	}

	public boolean can_access_head() {
		return false;
	}

	public int custom_snapshot_pointer_uid() {
		return 0;
	}

	public String get(String key)
	{
		// Serializes the whole Application to a JSON tree with the shared mapper and reads one
		// property as text, so key must be the JSON property name, not an accessor name.
		return Model.objectmapper.valueToTree(application).get(key).getValueAsText();
	}

	public boolean equals(Object o)
	{
		if (o == this) return true;

		if (o == null || !(o instanceof Device))
			return false;

		Device d = (Device)o;

		// Equal only when every listed setting matches: booleans and the snapshot uid by !=,
		// strings by equals. Rental state and the notification environment are not part of the
		// comparison.
		return	!	(d.is_auto_update() != is_auto_update() ||
					d.is_cache_all() != is_cache_all() ||
					d.is_disabled() != is_disabled() ||
					d.is_force_language_selection() != is_force_language_selection() ||
					d.is_free_iap() != is_free_iap() ||
					d.is_update_on_resume() != is_update_on_resume() ||
					d.is_update_on_start_charge() != is_update_on_start_charge() ||
					d.is_update_on_startup() != is_update_on_startup() ||
					d.is_update_on_stop_charge() != is_update_on_stop_charge() ||
					d.can_access_head() != can_access_head() ||
					d.can_access_staging() != can_access_staging() ||
					d.custom_snapshot_pointer_uid() != custom_snapshot_pointer_uid() ||
					d.does_post_headers() != does_post_headers() ||
					d.enabled_alerts_on_unplug() != enabled_alerts_on_unplug() ||
					d.enabled_links() != enabled_links() ||
					d.enabled_sharing() != enabled_sharing() ||
					d.enabled_zoom() != enabled_zoom() ||
					! d.custom_gps_center().equals(custom_gps_center()) ||
					! d.get_dev_flag().equals(get_dev_flag()) ||
					! d.get_update_period_when_charging().equals(get_update_period_when_charging()) ||
					! d.get_update_period_when_not_charging().equals(get_update_period_when_not_charging())
				);
	}
}
