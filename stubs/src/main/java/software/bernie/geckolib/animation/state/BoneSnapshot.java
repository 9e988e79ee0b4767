// Stand-in for GeckoLib's per-bone snapshot: a bone's rotation (radians); whether it is drawn is not kept.
package software.bernie.geckolib.animation.state;

public class BoneSnapshot {
    private float rotX, rotY, rotZ;

    public BoneSnapshot(String name) {
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float rotX) { this.rotX = rotX; }
    public void setRotY(float rotY) { this.rotY = rotY; }
    public void setRotZ(float rotZ) { this.rotZ = rotZ; }
    /**
     * Empty here; GeckoLib hides the bone.
     */
    public void skipRender(boolean skip) { }
}
