// Stand-in for Minecraft's client/particle/Particle (class_703): position, previous position, velocity, age,
// gravity and drag; tick() moves it as the game does. No block collision: it flies straight and never lands
// (onGround stays as set). Light is not modelled: always full bright.
package net.minecraft;

public abstract class class_703 {
    protected double field_3858; // prevPosX
    protected double field_3838; // prevPosY
    protected double field_3856; // prevPosZ
    protected double field_3874; // x
    protected double field_3854; // y
    protected double field_3871; // z
    protected double field_3852; // velocityX
    protected double field_3869; // velocityY
    protected double field_3850; // velocityZ
    protected boolean field_3845; // onGround
    protected boolean field_3862 = true; // collidesWithWorld
    protected boolean field_3843; // dead
    protected int field_3866; // age
    protected int field_3847; // maxAge
    protected float field_3844; // gravityStrength
    protected float field_28786 = 0.98F; // velocityMultiplier
    protected final class_5819 field_3840 = class_5819.method_43047(); // random

    protected class_703(class_638 world, double x, double y, double z) {
        this.field_3858 = this.field_3874 = x;
        this.field_3838 = this.field_3854 = y;
        this.field_3856 = this.field_3871 = z;
        this.field_3847 = (int) (4.0F / (this.field_3840.method_43057() * 0.9F + 0.1F));
    }

    public void method_3070() { // tick
        this.field_3858 = this.field_3874;
        this.field_3838 = this.field_3854;
        this.field_3856 = this.field_3871;
        if (this.field_3866++ >= this.field_3847) {
            this.method_3085();
            return;
        }
        this.field_3869 -= 0.04 * this.field_3844;
        this.field_3874 += this.field_3852;
        this.field_3854 += this.field_3869;
        this.field_3871 += this.field_3850;
        this.field_3852 *= this.field_28786;
        this.field_3869 *= this.field_28786;
        this.field_3850 *= this.field_28786;
        if (this.field_3845) {
            this.field_3852 *= 0.7F;
            this.field_3850 *= 0.7F;
        }
    }

    public void method_3085() { // markDead
        this.field_3843 = true;
    }

    protected int method_3068(float tickDelta) { // getBrightness (packed light)
        return class_765.method_23687(15, 15);
    }

    public abstract class_3999 method_74274(); // group (texture sheet)
}
