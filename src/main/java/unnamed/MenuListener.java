package unnamed;

/**
 * Told by a FaceAnimation when it passes its last frame and when it is stopped.
 */
public interface MenuListener {

    void onFaceFinished(FaceAnimation animation);

    void onFaceStopped(FaceAnimation animation);
}
