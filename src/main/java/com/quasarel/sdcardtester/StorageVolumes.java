/*
 * Builds the list of storage volumes to offer for testing by combining the platform's primary
 * external storage state with entries parsed from /proc/mounts. listMounts reads each mount line
 * once. /system and /data lines only supply the filesystem, device and options reported for the
 * primary volume, while vold block devices and mounts under /mnt/expand become removable
 * MountEntry items. A set of mount points, seeded with the primary path when it is mounted, keeps
 * repeated mount points out of the found volumes. The primary volume, or a placeholder for it, is
 * inserted at index 0 in both branches, so callers can treat the first entry as the primary one.
 */
package com.quasarel.sdcardtester;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

class StorageVolumes {
     /**
      * One mounted volume as shown to the user; the constructor keeps the mount point, removable
      * flag, filesystem type, device path and option text.
      */
     static class MountEntry {
        MountEntry(String mountPoint, boolean readOnly, boolean removable, int ordinal, String fsType, String devicePath, String options) {
            this.mountPoint = mountPoint;
            this.removable = removable;
            this.fsType = fsType;
            this.device = devicePath;
            this.options = options;
        }

        String mountPoint;
        boolean removable;
        String device;
        String fsType;
        String options;

        public String getDevice() {
            return this.device;
        }

        /**
         * Maps raw type names to display labels: a type containing "vfat" becomes "VFAT (FAT32)",
         * one containing "texfat" becomes "TexFAT (exFAT)", and any other type is returned as is;
         * null and empty pass through unchanged.
         */
        String getFsTypeDisplay() {
            String fsType = this.fsType;
            if (fsType != null && !fsType.isEmpty()) {
                if (fsType.contains("vfat")) {
                    return "VFAT (FAT32)";
                }
                return fsType.contains("texfat") ? "TexFAT (exFAT)" : fsType;
            }
            return fsType;
        }

        public String getOptions() {
            return this.options;
        }

        String getMountPoint() {
            return this.mountPoint;
        }

        boolean isRemovable() {
            return this.removable;
        }


    }

    private static String MOUNTS_FILE = "/proc/mounts";
    public static String EXPAND_DIR = "/mnt/expand";

    /**
     * primaryVolume is used only as the path of the placeholder first entry when external storage
     * is neither mounted nor mounted read-only.
     */
    static List<MountEntry> listMounts(String primaryVolume) {
        List<MountEntry> volumes = new ArrayList<MountEntry>();
        String primVol = Environment.getExternalStorageDirectory().getPath();

        // values reported for the primary volume, taken from the last /system or /data mount
        String fsType = "";
        String fsDevice = "";
        String options = "";

        boolean primVolRemovable = Environment.isExternalStorageRemovable();

        boolean primVolMounted = false;
        if((Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                || (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
            primVolMounted = true;
        }

        boolean primVolReadonly = false;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            primVolReadonly = true;
        }

        // Seeding with the primary path means a /proc/mounts line for that same mount point is
        // skipped instead of listed a second time.
        Set<String> mountPoints = new HashSet<String>();

        if(primVolMounted) {
            mountPoints.add(primVol);
        }

        // Counter for volumes found in /proc/mounts, starting at 1; after the loop it holds one
        // more than the number added, and that value is passed for a removable primary volume.
        int externalVolumeCount = 1;

        BufferedReader mountsReader = null;

        try {
            mountsReader = new BufferedReader(new FileReader(MOUNTS_FILE));

            String mountsLine = null;

            while((mountsLine = mountsReader.readLine())!=null) {
                // Cheap substring pre-filter; "/data " with its trailing space matches the /data
                // mount point but not paths below it such as /data/media.
                if(mountsLine.contains("vfat") ||
                   mountsLine.contains("/mnt") ||
                   mountsLine.contains("/system") ||
                   mountsLine.contains("/data ")) {

                    StringTokenizer tokens = new StringTokenizer(mountsLine, " ");

                    // Fields follow the /proc/mounts order: device, mount point, filesystem type,
                    // comma-separated options.
                    String device = tokens.nextToken();
                    String mountPoint = tokens.nextToken();
                    String type = tokens.nextToken();
                    String flags = tokens.nextToken();
                    List<String> options_list = Arrays.asList(flags.split(","));

                    // Read-only is detected by the exact option "ro" in the split list.
                    boolean readonly = options_list.contains("ro");

                    // These lines are never listed; each one overwrites the previous values, so
                    // the last matching line wins. Options are stored as the List's toString, e.g.
                    // "rw,nosuid" becomes "[rw, nosuid]".
                    if(mountsLine.contains("/system") || mountsLine.contains("/data ")) {
                        options = options_list.toString();
                        fsType = type;
                        fsDevice = device;
                        continue;
                    }

                    if(mountPoints.contains(mountPoint)) {
                        continue;
                    }

                    // Only vold-managed block devices, or mount points under EXPAND_DIR (matched
                    // together with the preceding field separator), qualify as volumes.
                    if(!(mountsLine.contains("/dev/block/vold") || mountsLine.contains(" " + EXPAND_DIR))) continue;

                    // Even qualifying lines are dropped for secure, asec and obb areas,
                    // device-mapper devices and tmpfs mounts.
                    if((mountsLine.contains("/mnt/secure")) ||
                        mountsLine.contains("/mnt/asec") ||
                        mountsLine.contains("/mnt/obb")  ||
                        mountsLine.contains("/dev/mapper") ||
                        mountsLine.contains("tmpfs")) continue;

                    mountPoints.add(mountPoint);
                    volumes.add(new MountEntry(mountPoint,
                            readonly,
                            true,
                            externalVolumeCount++,
                            type,
                            device,
                            options_list.toString()));
                }
            }
        } catch(IOException ex) {
            // A read error ends parsing; the volumes collected so far are still returned, together
            // with the primary entry.
            ex.printStackTrace();
        } finally {
            if(mountsReader != null) {
                try {
                    mountsReader.close();
                } catch(IOException ex) {}
            }
        }

        // Runs after parsing so that the primary entry can carry the filesystem values captured
        // from /system or /data.
        if(primVolMounted) {
            volumes.add(0,
                    new MountEntry(primVol,
                            primVolReadonly,
                            primVolRemovable,
                            primVolRemovable ? externalVolumeCount : -1,
                            fsType,
                            fsDevice,
                            options));
        } else {
            // Placeholder entry: not removable, with empty type, device and options.
            volumes.add(0, new MountEntry(primaryVolume, false, false, -1, "", "", ""));
        }

        return volumes;
    }
}
