/*
 * One settings profile read from a CSV table, together with the logic that chooses the row fitting
 * this machine and writes it to the client settings. readProfiles turns each data row into a
 * Profile. getComputerProfile reduces the measured CPU speed, physical memory and video memory
 * each to the nearest category at or below it, then returns the first row with those categories
 * and the same 3D-card flag. Validator may overwrite public fields before setProperties turns them
 * into client setting values and saves them.
 */
package muse.util.profiler;

import java.io.File;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.jni.systeminfo.SystemInfo;
import muse.util.PropertiesManager;
import muse.util.csv.CsvTextReader;

public class Profile
{
    /**
     * Ascending thresholds, which nearestCategory needs for its clamping at both ends; CSV rows
     * must use these same values to be matched.
     */
    static int[] cpus={266, 450, 750, 1050};
    static int[] rams={64, 128, 256};
    static int[] videoMems={8, 16, 32, 64};

    public int profileNumber;
    public boolean has3DCard;
    public int cpu;
    public int ram;
    public int videoMem;
    public String graphicAPI;
    public int[] resolution=new int[2];
    public boolean fullscreen;
    public String textureScaling;
    public int textureDepth;
    public String textureInterpolation;
    public float particleDensity;
    public boolean video;
    public boolean reflection;
    public boolean frameInterpolation;

    /**
     * Looks on the classpath first, then as a plain file path; if neither is found, the vector is
     * left unchanged.
     */
    public static void readProfiles(String profileFile, Vector profiles)
    {
        InputStream is=null;
        CsvTextReader csvReader=null;

        // The leading "/" makes the lookup start at the classpath root (String.class, in the
        // java.base module, would not see it). Otherwise the path is tried relative to the
        // working directory.
        is=Profile.class.getResourceAsStream("/"+profileFile);

        if (is != null)
            csvReader=new CsvTextReader(is, CsvTextReader.TYPE_CSV, "#");

        else
        {
            File file=new File(profileFile);

            if (file.exists())
                csvReader=new CsvTextReader(file, CsvTextReader.TYPE_CSV, "#");
        }

        if (csvReader != null)
        {
            csvReader.load();
            String[][] fields=csvReader.getRows();

            // Row 0 is skipped as a header. Every other row becomes a Profile appended in file
            // order, which getComputerProfile scans for its first match.
            for (int t=1; t < fields.length; t++)
            {
                Profile profile=new Profile();
                profile.parseFields(fields[t]);
                profiles.add(profile);
            }
        }
    }

    public static Profile getComputerProfile(Vector profiles)
    {
        Profile computerProfile=null;
        int computerCPU=SystemInfo.getCpuSpeed();
        int computerRAM=SystemInfo.getPhysicalMemory();
        int computerVideoMem=SystemInfo.totalVideoCardMemory();

        // For example, a measured CPU value of 600 falls to category 450, and a RAM value of 512
        // clamps to 256.
        int cpu=nearestCategory(computerCPU, cpus);
        int ram=nearestCategory(computerRAM, rams);
        int videoMem=nearestCategory(computerVideoMem, videoMems);
        boolean has3DCard=SystemInfo.has3DHardwareAcceleration();

        for (int t=0; t < profiles.size(); t++)
        {
            Profile tmpProfile=(Profile) profiles.elementAt(t);

            // Rows without a 3D card hold no video memory class (parseFields leaves it 0).
            if (tmpProfile.cpu==cpu && tmpProfile.ram==ram
                && (tmpProfile.videoMem==videoMem || !has3DCard)
                && tmpProfile.has3DCard==has3DCard)
            {
                computerProfile=tmpProfile;
                break;
            }
        }

        return computerProfile;
    }

    /**
     * Returns the largest category not above value, clamped to the table's ends. With cpus, 600
     * gives 450 (266 and 450 pass, 750 stops the loop), 200 gives 266, 2000 gives 1050, and
     * exactly 750 gives 750.
     */
    private static int nearestCategory(int value, int[] categories)
    {
        int nearest=0;

        if (value < categories[0])
            nearest=categories[0];

        else if (value > categories[categories.length-1])
            nearest=categories[categories.length-1];

        else
        {
            int t;

            for (t=0; t < categories.length; t++)
            {
                if (value < categories[t])
                    break;

                if (categories[t] > nearest)
                    nearest=categories[t];
            }
        }

        return nearest;
    }

    /**
     * Reads fields 1 to 15 by position; field 0 is not read. A boolean column is true when its
     * text starts with T in any case, so "true" and "t" count but "yes" does not. A number that
     * does not parse throws NumberFormatException, and a short row throws
     * ArrayIndexOutOfBoundsException.
     */
    private void parseFields(String[] fields)
    {
        profileNumber=Integer.parseInt(fields[1]);

        has3DCard=fields[2].toUpperCase().startsWith("T");
        cpu=Integer.parseInt(fields[3]);
        ram=Integer.parseInt(fields[4]);

        if (has3DCard)
            videoMem=Integer.parseInt(fields[5]);

        graphicAPI=fields[6];

        // Written as width x height, so "800x600" gives 800 and 600.
        StringTokenizer token=new StringTokenizer(fields[7], "x");
        resolution[0]=Integer.parseInt(token.nextToken());
        resolution[1]=Integer.parseInt(token.nextToken());

        fullscreen=fields[8].toUpperCase().startsWith("T");

        textureScaling=fields[9];
        textureDepth=Integer.parseInt(fields[10]);
        textureInterpolation=fields[11];

        particleDensity=Float.parseFloat(fields[12]);
        video=fields[13].toUpperCase().startsWith("T");
        reflection=fields[14].toUpperCase().startsWith("T");
        frameInterpolation=fields[15].toUpperCase().startsWith("T");
    }

    /**
     * Writes into the client namespace, which must already be registered, then saves it.
     */
    public void setProperties()
    {
        PropertiesManager.getPropertiesManager();
        PropertiesManager.setProperty("client", "renderVideo", video ? "true" : "false");
        PropertiesManager.setProperty("client", "useGraphicsAPI", graphicAPI);
        PropertiesManager.setProperty("client", "fullscreen", fullscreen ? "true" : "false");
        PropertiesManager.setProperty("client", "interpolation", frameInterpolation ? "true" : "false");
        PropertiesManager.setProperty("client", "particleDensity", Float.toString(particleDensity));
        PropertiesManager.setProperty("client", "useTextureDepth", Integer.toString(textureDepth));

        // Lower scaling maps to a larger textureScale: low gives 3, medium gives 2, and any other
        // text gives 1.
        if(textureScaling.equalsIgnoreCase("low"))
            PropertiesManager.setProperty("client", "textureScale", Integer.toString(3));

        else if(textureScaling.equalsIgnoreCase("medium"))
            PropertiesManager.setProperty("client", "textureScale", Integer.toString(2));

        else
            PropertiesManager.setProperty("client", "textureScale", Integer.toString(1));

        // Only "nearest", ignoring case, gives quality 1; every other value gives 2.
        if(textureInterpolation.equalsIgnoreCase("nearest"))
            PropertiesManager.setProperty("client", "textureQuality", Integer.toString(1));
        else PropertiesManager.setProperty("client", "textureQuality", Integer.toString(2));

        PropertiesManager.setProperty("client", "enableMirroring", reflection ? "true" : "false");

        PropertiesManager.setProperty("client", "windowWidth", Integer.toString(resolution[0]));
        PropertiesManager.setProperty("client", "windowHeight", Integer.toString(resolution[1]));

        PropertiesManager.saveProperties("client", "");
    }

    public String toString()
    {
        return "Profile number: "+profileNumber
            +"\n3D Card: "+has3DCard
            +"\nCPU category: "+cpu
            +"\nRAM category: "+ram
            +"\nvideoMem category: "+videoMem
            +"\ngraphicAPI: "+graphicAPI
            +"\nresolution: "+resolution[0]+"x"+resolution[1]
            +"\nfullscreen: "+fullscreen
            +"\ntextureScaling: "+textureScaling
            +"\ntextureInterpolation: "+textureInterpolation
            +"\nparticleDensity: "+particleDensity
            +"\nvideo: "+video
            +"\nreflection: "+reflection
            +"\nframeInterpolation: "+frameInterpolation;
    }
}
