// Stand-in for GeckoLib's per-bone snapshot: a bone's rotation (radians) and whether it is drawn.
package software.bernie.geckolib.animation.state;

public class BoneSnapshot {
    private final String name;
    private float rotX, rotY, rotZ;
    private boolean skipRender;

    public BoneSnapshot(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float rotX) { this.rotX = rotX; }
    public void setRotY(float rotY) { this.rotY = rotY; }
    public void setRotZ(float rotZ) { this.rotZ = rotZ; }
    public void skipRender(boolean skip) { this.skipRender = skip; }
    public boolean isSkippingRender() { return skipRender; }
}
