package muse.entity;

/**
 * VolumeDetectorBody is a shell class used as the body of a
 * volume detector.
 */
public class VolumeDetectorBody extends EntityBody
{
}
