/*
 * Monitors the health of media caster streams and resets casters whose streams go bad, working as
 * the application's media caster validator. onAppStart reads the thresholds from application
 * properties into fields and registers this object as validator. In each validation pass,
 * onValidateMediaCaster runs a per-stream MediaStreamMonitor and records casters in an unhealthy
 * state in badStreams. onValidateMediaCastersStop then force-resets them, either one by one or,
 * with name-group resetting enabled, across every linked name group. The monitors and badStreams
 * collections are shared between callbacks, and each is guarded by synchronizing on itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster {

    /**
     * Defaults for every threshold below; onAppStart keeps a default when the matching property is
     * absent, because each read passes the current field value as its fallback.
     */
    protected int streamMonitorStreamStartTimeout = 20000;
    protected int streamMonitorStreamTimeout = 12000;

    protected boolean streamMonitorVideoTCToleranceEnable = false;
    /**
     * Positive and negative bounds are kept separately, so the allowed window need not be
     * symmetric: by default it runs from -500 to 3000 around the expected timecode.
     */
    protected int streamMonitorVideoTCPosTolerance = 3000;
    protected int streamMonitorVideoTCNegTolerance = -500;

    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
    protected int streamMonitorAudioTCNegTolerance = -500;

    protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
    protected int streamMonitorDataTCNegTolerance = -500;

    protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;

    /**
     * Zero is the default for the per-track timeouts; the values are handed to each monitor
     * unchanged.
     */
    protected int streamMonitorVideoStartTimeout = 0;
    protected int streamMonitorVideoTimeout = 0;

    protected int streamMonitorAudioStartTimeout = 0;
    protected int streamMonitorAudioTimeout = 0;

    /**
     * When true, a bad caster causes a reset of every caster in its stream name groups, not just
     * itself.
     */
    protected boolean streamMonitorResetNameGroups = false;
    protected boolean streamMonitorDebug = false;

    protected IApplicationInstance appInstance = null;
    /**
     * One monitor per stream, created lazily during validation, removed when its stream is
     * destroyed and cleared when the application stops.
     */
    protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
    /**
     * Casters found unhealthy during the current validation pass; filled by onValidateMediaCaster
     * and drained by onValidateMediaCastersStop.
     */
    protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

    public void onAppStart(IApplicationInstance appInstance) {
        this.appInstance = appInstance;

        getLogger().info(FileChunk.getChars(69, "")+appInstance.getContextStr()+"");

        WMSProperties props = appInstance.getProperties();

        // Each property read starts from the field's current value, so a missing or absent
        // property leaves the default declared above in place.
        streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.insert("",861), streamMonitorStreamStartTimeout);
        streamMonitorStreamTimeout = props.getPropertyInt(Base64.insert("",140), streamMonitorStreamTimeout);

        streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.insert("",621), streamMonitorVideoStartTimeout);
        streamMonitorVideoTimeout = props.getPropertyInt(FileChunk.getChars(63, ""), streamMonitorVideoTimeout);

        streamMonitorAudioStartTimeout = props.getPropertyInt(FileChunk.getChars(31, ""), streamMonitorAudioStartTimeout);
        streamMonitorAudioTimeout = props.getPropertyInt(FileChunk.getChars(533, ""), streamMonitorAudioTimeout);

        streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(5, ""), streamMonitorVideoTCToleranceEnable);
        streamMonitorVideoTCPosTolerance = props.getPropertyInt(FileChunk.getChars(5, ""), streamMonitorVideoTCPosTolerance);
        streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.insert("",5), streamMonitorVideoTCNegTolerance);

        streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.insert("",86), streamMonitorAudioTCToleranceEnable);
        streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.getChars(473, ""), streamMonitorAudioTCPosTolerance);
        streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.insert("",4), streamMonitorAudioTCNegTolerance);

        streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.insert("",32), streamMonitorDataTCToleranceEnable);
        streamMonitorDataTCPosTolerance = props.getPropertyInt(FileChunk.getChars(18, ""), streamMonitorDataTCPosTolerance);
        streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.insert("",4), streamMonitorDataTCNegTolerance);

        streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(5, ""), streamMonitorAVSyncToleranceEnable);
        streamMonitorAVSyncTolerance = props.getPropertyInt(FileChunk.getChars(111, ""), streamMonitorAVSyncTolerance);

        streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.insert("",-1), streamMonitorResetNameGroups);

        streamMonitorDebug = props.getPropertyBoolean(Base64.insert("",825), streamMonitorDebug);
        // Debug mode logs every effective setting once, after all properties have been read, so
        // the log shows what each new monitor will receive.
        if (streamMonitorDebug) {
            getLogger().info(FileChunk.getChars(561, "")+streamMonitorStreamStartTimeout);
            getLogger().info(Base64.insert("",60)+streamMonitorStreamTimeout);

            getLogger().info(Base64.insert("",40)+streamMonitorVideoStartTimeout);
            getLogger().info(Base64.insert("",123)+streamMonitorVideoTimeout);

            getLogger().info(FileChunk.getChars(-5, "")+streamMonitorAudioStartTimeout);
            getLogger().info(FileChunk.getChars(5, "")+streamMonitorAudioTimeout);

            getLogger().info(Base64.insert("",-84)+streamMonitorVideoTCToleranceEnable);
            getLogger().info(Base64.insert("",2065)+streamMonitorVideoTCPosTolerance);
            getLogger().info(FileChunk.getChars(3, "")+streamMonitorVideoTCNegTolerance);

            getLogger().info(FileChunk.getChars(3, "")+streamMonitorAudioTCToleranceEnable);
            getLogger().info(Base64.insert("",4)+streamMonitorAudioTCPosTolerance);
            getLogger().info(Base64.insert("",5)+streamMonitorAudioTCNegTolerance);

            getLogger().info(Base64.insert("",37)+streamMonitorDataTCToleranceEnable);
            getLogger().info(FileChunk.getChars(6, "")+streamMonitorDataTCPosTolerance);
            getLogger().info(FileChunk.getChars(783, "")+streamMonitorDataTCNegTolerance);

            getLogger().info(Base64.insert("",220)+streamMonitorAVSyncToleranceEnable);
            getLogger().info(Base64.insert("",3)+streamMonitorAVSyncTolerance);

            getLogger().info(Base64.insert("",3)+streamMonitorResetNameGroups);
        }

        // Registration comes last so validation callbacks never run before the fields above hold
        // their configured values.
        appInstance.setMediaCasterValidator(this);
    }

    public void onAppStop(IApplicationInstance appInstance) {
        // The count is read inside the same lock as the clear, so the logged number matches
        // exactly the monitors that were discarded.
        int count = 0;
        synchronized(monitors) {
            count = monitors.size();
            monitors.clear();
        }
        getLogger().info(Base64.insert("",371)+appInstance.getContextStr()+Base64.insert("",2109)+count);
        // Unregistering with null stops further validation callbacks from reaching this module
        // after it has stopped.
        appInstance.setMediaCasterValidator(null);
    }

    /**
     * Nothing is needed here; monitors are created on first validation of a stream rather than at
     * creation.
     */
    public void onStreamCreate(IMediaStream stream) {
    }

    /**
     * Dropping the entry keeps the map from holding monitors for streams that no longer exist.
     */
    public void onStreamDestroy(IMediaStream stream) {
        synchronized(monitors) {
            monitors.remove(stream);
        }
    }

    /**
     * Lookup and creation happen under one lock, so concurrent validations of the same stream
     * share a single monitor instead of racing to create two.
     */
    private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream) {
        MediaStreamMonitor monitor = null;
        synchronized(monitors) {
            monitor = monitors.get(stream);
            if (monitor==null) {
                getLogger().info(FileChunk.getChars(-72, "")+appInstance.getContextStr()+FileChunk.getChars(4, "")+stream.getName());
                monitor = new MediaStreamMonitor();
                // Settings are copied at creation time; later changes to the module fields do not
                // reach monitors that already exist.
                monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
                monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
                monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
                monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
                monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
                monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
                monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
                monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
                monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
                monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
                monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
                monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
                monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
                monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
                monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
                monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
                monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);

                // The debug flag is set before init so logging covers initialization too.
                if (streamMonitorDebug)
                    monitor.debugLog = true;
                monitor.init(stream);
                monitors.put(stream, monitor);
            }
        }
        return monitor;
    }

    /**
     * Builds the key used for name-group lookups and log messages: the stream extension followed
     * directly by the stream name, with fixed fallbacks when the caster has no stream.
     */
    private final String getCasterStreamKey(IMediaCaster MediaCaster) {
        String streamName = FileChunk.getChars(45, "");
        String streamExt = FileChunk.getChars(-105, "");

        IMediaStream stream = MediaCaster.getStream();
        if (stream!=null) {
            streamName = stream.getName();
            streamExt = stream.getExt();
        }

        return streamExt+""+streamName;
    }

    /**
     * Nothing is done at pass start; bad casters simply accumulate until the pass ends.
     */
    public void onValidateMediaCastersStart(IApplicationInstance appInstance) {
    }

    /**
     * Casters whose type code equals 1 are accepted at once with no monitoring. A caster with no
     * stream returns true. A caster with a stream is always monitored and returns false, whatever
     * its health.
     */
    public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster MediaCaster) {
        if (MediaCaster.getMediaCasterType() == 1)
            return true;

        IMediaStream stream = MediaCaster.getStream();
        if (stream != null) {
            MediaStreamMonitor monitor = getOrCreateMonitor(stream);
            // The monitor is re-evaluated on every validation pass, so its health state reflects
            // the latest check.
            monitor.monitor();
            int healthState = monitor.getHealthState();
            // Only health states 0 and 1 are tolerated; for example, a state of 2 logs the state
            // name and stream key and queues the caster for reset at pass end.
            if (healthState != 0 && healthState != 1) {
                getLogger().info(FileChunk.getChars(5, "")+appInstance.getContextStr()+FileChunk.getChars(675, "")+MediaStreamMonitor.healthStateToName(healthState)+FileChunk.getChars(1705, "")+getCasterStreamKey(MediaCaster));

                synchronized(badStreams) {
                    badStreams.add(MediaCaster);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Bad casters are gathered under the badStreams lock, but the resets run after the lock is
     * released, so forceReset never executes while the set is held.
     */
    public void onValidateMediaCastersStop(IApplicationInstance appInstance) {
        Set<IMediaCaster> tmpBadStreams = null;
        Set<MediaStreamMapGroup> resetGroups = null;
        Set<String> resetStreamNames = null;
        IApplicationInstance currentAppInstance = appInstance;

        MediaStreamMap streamMap = currentAppInstance.getStreams();

        synchronized(badStreams) {
            if (badStreams.size()>0) {

                // With name-group reset enabled, casters without a stream are skipped, and because
                // badStreams is cleared below, they are dropped from this pass.
                if (streamMonitorResetNameGroups) {

                    for(IMediaCaster MediaCaster : badStreams) {
                        if (MediaCaster.getStream() == null)
                            continue;

                        String streamKey = getCasterStreamKey(MediaCaster);
                        Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(streamKey);
                        // A caster whose key belongs to no name group falls back to a direct reset
                        // through tmpBadStreams.
                        if (nameGroups == null) {

                            if (tmpBadStreams == null)
                                tmpBadStreams = new HashSet<IMediaCaster>();
                            tmpBadStreams.add(MediaCaster);
                        }
                        else {
                            for( MediaStreamMapGroup mapGroup : nameGroups ) {
                                // Both sets are created together, so resetStreamNames is non-null
                                // exactly when at least one group was found.
                                if (resetGroups == null) {
                                    resetGroups = new HashSet<MediaStreamMapGroup>();
                                    resetStreamNames = new HashSet<String>();
                                }
                                resetGroups.add(mapGroup);
                                resetStreamNames.addAll(mapGroup.getNames());
                            }
                        }
                    }
                }
                else {
                    // Without name-group reset, every bad caster is copied for a direct reset.
                    tmpBadStreams = new HashSet<IMediaCaster>();
                    tmpBadStreams.addAll(badStreams);
                }

                // Clearing inside the lock starts the next validation pass with an empty set.
                badStreams.clear();
            }
        }

        if (resetStreamNames != null) {
            // expand the set until no further linked name groups are found
            int size = -1;
            // Repeats until the name set stops growing. For example, bad stream A in group {A,B},
            // with B also in group {B,C}: the first pass grows the set from 2 to 3, the second
            // adds nothing, and the loop ends.
            do {
                size = resetStreamNames.size();
                // Iterating over a copy lets names be added to resetStreamNames inside the loop
                // without a ConcurrentModificationException.
                for(String streamKey : new HashSet<String>(resetStreamNames)) {
                    Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(streamKey);
                    if (nameGroups == null)
                        continue;
                    for( MediaStreamMapGroup mapGroup : nameGroups ) {
                        resetGroups.add(mapGroup);
                        resetStreamNames.addAll(mapGroup.getNames());
                    }
                }
            } while(resetStreamNames.size()!=size);

            MediaCasterStreamMap MediaCasterStreamMap = currentAppInstance.getMediaCasterStreams();
            for( String streamName : resetStreamNames ) {
                String tmpMediaCasterStreamName = streamName;
                // The group name is split into its base name (parts[0]) and extension (parts[1])
                // before the caster lookup.
                String[] parts = ModuleUtils.decodeStreamExtension(tmpMediaCasterStreamName, FileChunk.getChars(4, ""));
                tmpMediaCasterStreamName = parts[0];
                String streamExt = parts[1];

                boolean addMD5 = true;

                int pstPos = tmpMediaCasterStreamName.indexOf(Base64.insert("",4));
                int slashPos = tmpMediaCasterStreamName.indexOf("");
                if (pstPos>=0)
                    addMD5 = false;
                else {
                    if (slashPos>=0) {
                        tmpMediaCasterStreamName.substring(slashPos+1);
                        tmpMediaCasterStreamName = tmpMediaCasterStreamName.substring(0, slashPos);
                    }
                }

                // Names with no registered caster item, or an item without a caster, are skipped,
                // so group members that are not fed by a caster are ignored.
                MediaCasterStreamItem MediaCasterStreamItem = MediaCasterStreamMap.getMediaCaster(tmpMediaCasterStreamName);
                if (MediaCasterStreamItem == null)
                    continue;

                IMediaCaster MediaCaster = MediaCasterStreamItem.getMediaCaster();
                if (MediaCaster == null)
                    continue;

                getLogger().info(Base64.insert("",20)+currentAppInstance.getContextStr()+Base64.insert("",903)+streamName);
                // Each caster found through the expanded groups is reset, including those that
                // were healthy themselves but share a group with a bad one.
                MediaCaster.forceReset();
            }
        }

        // Direct resets cover the casters left from either branch above: all bad casters when
        // group reset is off, or those without name groups when it is on.
        if (tmpBadStreams != null) {

            for(IMediaCaster MediaCaster : tmpBadStreams) {
                getLogger().info(FileChunk.getChars(3, "")+currentAppInstance.getContextStr()+Base64.insert("",825)+getCasterStreamKey(MediaCaster));
                MediaCaster.forceReset();
            }
        }
    }

    /**
     * Every reset request is accepted.
     */
    public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster MediaCaster) {
        return true;
    }
}
