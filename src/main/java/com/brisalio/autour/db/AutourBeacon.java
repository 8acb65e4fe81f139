/*
 * Represents a stored beacon record, identified by UUID, major and minor numbers and linked by uid
 * to other versioned records, plus ranging and visibility state held only at runtime in transient
 * fields. Static helpers register the "beacon" type name with Datastore and iterate the stored
 * beacons, and findBeaconsFor keeps those that reference a given record. rangedByBeacon records a
 * live sighting, from which getCurrentDistance computes a distance using the sighting's transmit
 * power and RSSI.
 */
package com.brisalio.autour.db;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.brisalio.util.CachingList;
import com.brisalio.util.ObjectUtils;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.altbeacon.beacon.Beacon;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class AutourBeacon extends VersionedModel {
    static public void register() {
        Datastore.registerTypeNameOverride("beacon", new TypeReference<AutourBeacon>(){});
    }

    static public Iterable<AutourBeacon> allBeacons() {
        return Iterables.filter(Datastore.iterate(new TypeReference<AutourBeacon>(){}), Predicates.notNull());
    }

    @JsonProperty String uuid;
    @JsonProperty Integer major;
    @JsonProperty Integer minor;
    @JsonProperty List<Long> refs;

    public String getUUID() {
        // Upper-cased, or "" when the UUID is absent.
        return (uuid != null) ? uuid.toUpperCase() : "";
    }

    public int getMajor() {
        return ObjectUtils.ifNotNullElse(major, 0);
    }

    public int getMinor() {
        return ObjectUtils.ifNotNullElse(minor, 0);
    }


    static public Iterable<AutourBeacon> findBeaconsFor(@Nullable final VersionedModel model) {
        if (model == null)
            return ImmutableList.of();

        // FluentIterable filters lazily, so the check runs while the result is iterated, not here;
        // beacons with null refs are skipped.
        return FluentIterable.from(Datastore.iterate(new TypeReference<AutourBeacon>(){})).filter(new Predicate<AutourBeacon>() {
            @Override
            public boolean apply(@Nullable AutourBeacon obj) {
                return !(obj == null || obj.refs == null || !obj.refs.contains(model.uid));
            }
        });
    }

    @JsonIgnore
    private transient List<VersionedModel> _refs;
    public List<VersionedModel> getRefs() {
        // Built once per instance on the first call, so later changes to refs are not reflected.
        // Ids are mapped through Datastore.getVersionById by a lazy transform handed to
        // CachingList with refs.size() as its size; a null id maps to a null entry.
        if (_refs == null)
            _refs = refs == null
                    ? ImmutableList.<VersionedModel>of()
                    : new CachingList<VersionedModel>(FluentIterable.from(refs).transform(new Function<Long, VersionedModel>() {
                @Nullable
                @Override
                public VersionedModel apply(@Nullable Long input) {
                    return (input == null) ? null : Datastore.getVersionById(input);
                }
            }), refs.size());
        return _refs;
    }


    @JsonIgnore
    private transient Date rangedTime;
    @JsonIgnore
    private transient Beacon rangedBeacon;
    public void rangedByBeacon(Beacon beacon, Date date) {
        this.rangedBeacon = beacon;
        this.rangedTime = date;
    }

    public void notRanged() {
        // Only the beacon is cleared; rangedTime keeps the time of the last sighting.
        this.rangedBeacon = null;
    }

    @Nullable
    public Beacon getRangedBeacon() { return rangedBeacon; }

    @Nullable
    public Date getRangedTime() { return rangedTime; }

    public float getCurrentDistance() {
        // NaN when no sighting is held, so callers must test with Float.isNaN rather than ==.
        if (rangedBeacon == null)
            return Float.NaN;

        return (float)Beacon.getDistanceCalculator().calculateDistance(rangedBeacon.getTxPower(), rangedBeacon.getRssi());
    }

    @JsonIgnore
    private transient boolean hidden;
    public boolean setHidden(boolean hidden) {
        // Returns true only when the value actually changes, letting callers react just to
        // transitions.
        if (this.hidden == hidden)
            return false;

        this.hidden = hidden;
        return true;
    }

    public boolean isHidden() { return hidden; }
}
