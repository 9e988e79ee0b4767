/*
 * Builds a hovering star-themed boss by filling a list of BossAction entries, each chaining range,
 * cooldown, weight and optional start, tick and hit callbacks. Several actions carry data between
 * their own callbacks through instance fields (well, lanceDir, stars, diveAt): an early callback
 * stores a point or list, and later ticks or hits read it. The remaining overrides supply timing,
 * phase thresholds, sounds and effects for the idle loop, phase changes, the intro and the death
 * sequence.
 */
package com.talmemex.mysticalterrain.boss.entity;

import com.talmemex.mysticalterrain.boss.BossAction;
import com.talmemex.mysticalterrain.boss.BossBolt;
import com.talmemex.mysticalterrain.boss.BossFx;
import com.talmemex.mysticalterrain.boss.BossSounds;
import com.talmemex.mysticalterrain.boss.MysticalBoss;
import com.talmemex.mysticalterrain.boss.RealmMobs;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1259;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_5132;

import org.jspecify.annotations.Nullable;

public class AstraelBoss extends MysticalBoss {

	private static final BossSounds SOUNDS = BossSounds.of("astrael");
	private static final Vfx.Palette S = Vfx.Palette.STAR;

	public static class_5132.class_5133 attributes() {
		return MysticalBoss.bossAttributes(920.0, 14.0, 0.3, 10.0);
	}

	public AstraelBoss(class_1299<? extends class_1588> type, class_1937 level) {
		super(type, level, "astrael", class_1259.class_1260.field_5786);
	}

	@Override
	protected void defineActions(List<BossAction> a) {
		// defineExtra runs first, so its seven moves sit ahead of the four added below in the list
		// a.
		defineExtra(a);

		// Star Lance: a dash along the locked direction, then a frontal strike.
		a.add(BossAction.of("lance", 1.4, 0.7)
				.range(0, 12).cooldown(40).weight(15).lockFacing()
				.start((b, l, t, i) -> lanceDir = t != null
						? t.method_73189().method_1020(b.method_73189()).method_1029()
						: class_243.method_1030(0.0F, b.method_36454()))
				.tick((b, l, t, i) -> {
					// Movement runs for ticks 8 through 14 inclusive, seven ticks, each setting
					// velocity to lanceDir scaled by 0.9; the null check covers a tick arriving
					// before start has stored a direction.
					if (lanceDir != null && i >= 8 && i <= 14) {
						method_18799(lanceDir.method_1021(0.9));
						l.method_65096(class_2398.field_11207, b.method_23317(), b.method_23318() + 1.5, b.method_23321(),
								4, 0.3, 0.6, 0.3, 0.02);
						Vfx.trail(l, b.method_73189().method_1031(0, 1.8, 0), S, 0.9);
					}
				})
				.hit((b, l, t, i) -> {
					BossFx.melee(l, b, 4.5, 60, 16, 1.4);
					Vfx.beam(l, b.method_73189().method_1031(0, 1.8, 0),
							b.method_73189().method_1031(0, 1.8, 0).method_1019(class_243.method_1030(0.0F, b.method_36454()).method_1021(5)), S, 0.5);
				}));

		// Star Fall: bolts rain from above around the target.
		a.add(BossAction.of("starfall", 3.0, 1.0, 1.4, 1.8, 2.2, 2.6)
				.range(0, 32).cooldown(180).weight(11).anyTarget()
				.tick((b, l, t, i) -> {
					// The window 14 < i < 54 with i % 4 == 0 gives ten flashes, at ticks 16, 20, …
					// 52.
					if (i > 14 && i < 54 && i % 4 == 0) {
						Vfx.flare(l, b.method_73189().method_1031(0, b.method_17682() + 2.6, 0), S.core(), 2.2, 6);
						Vfx.sparks(l, b.method_73189().method_1031(0, b.method_17682() + 2.6, 0), S.glow(), 4, 0.3, 0.2);
					}
				})
				.hit((b, l, t, i) -> {
					class_243 center = t != null ? t.method_73189() : b.method_73189();
					// Bolt count per hit is 1 + phase(), so phase() 2 gives three bolts; only the
					// first bolt of hit index 0 passes 1 to BossFx.around, the rest pass 6.
					for (int k = 0; k < 1 + phase(); k++) {
						class_243 at = BossFx.around(l, b, center, 0, k == 0 && i == 0 ? 1 : 6);
						Vfx.warn(l, at, S, 2.6, 20);
						// The spawn offset (3, 24, -3) is exactly 20 times the velocity (-0.15,
						// -1.2, 0.15) with its sign flipped, so 20 steps at that constant velocity
						// bring the bolt back to at, well within life 40.
						BossBolt.shoot(l, b, BossBolt.Style.STAR,
										at.method_1031(3, 24, -3), new class_243(-0.15, -1.2, 0.15), 11.0F)
								.aoe(2.6).life(40);
					}
				}));

		// Gravity: pull everything in range to a point, then detonate it.
		a.add(BossAction.of("gravity", 2.5, 0.8, 2.0)
				.range(0, 20).cooldown(220).weight(10)
				.hit((b, l, t, i) -> {
					// Hit index 0 only stores the well; a later hit detonates it and clears the
					// field, and the null test keeps a detonation from running without a stored
					// point.
					if (i == 0) {
						well = t != null ? t.method_73189().method_1031(0, 1, 0) : b.method_73189();
					} else if (well != null) {
						BossFx.shockwave(l, b, well, 4.5, 14.0F, 2.2);
						Vfx.explosion(l, well, S, 2.8);
						BossFx.burst(l, well, class_2398.field_11207, 80, 0.5, 0.4);
						well = null;
					}
				})
				.tick((b, l, t, i) -> {
					// Pulling happens only while a well is stored and for ticks 16 to 39; outside
					// that the callback returns before any effect.
					if (well == null || i < 16 || i >= 40) return;
					// The well shrinks while it pulls.
					BossFx.ring(l, well, 3.5 - (i - 16) * 0.12, 16, class_2398.field_23190, 1);
					// Both radii shrink linearly: the gather radius goes from 5.0 at tick 16 to
					// 2.8 at tick 38, and the ring radius above from 3.5 down to 0.74 at tick 39.
					if (i % 2 == 0) Vfx.gather(l, well, S, 5.0 - (i - 16) * 0.1, 12);
					if (i % 6 == 0) {
						Vfx.ring(l, well.method_1031(0, -0.9, 0), Vfx.Palette.VOID.glow(), 6, 10);
						Vfx.flare(l, well, Vfx.Palette.VOID.glow(), 2.4, 8);
					}
					for (class_1309 e : BossFx.victims(l, b, well, 10)) {
						// The offset from e to well goes through method_1029 and is scaled by
						// 0.18; its middle component is then halved before method_5762 adds it,
						// every tick of the window.
						class_243 pull = well.method_1020(e.method_73189()).method_1029().method_1021(0.18);
						e.method_5762(pull.field_1352, pull.field_1351 * 0.5, pull.field_1350);
						e.field_6037 = true;
					}
				}));

		// Radiance: a slow nova that blinds and slows.
		a.add(BossAction.of("radiance", 2.0, 1.0)
				.range(0, 12).cooldown(200).weight(10).anyTarget()
				.tick((b, l, t, i) -> {
					// Ticks 6, 9, 12, 15 and 18 pass the test, giving five gathers before the
					// nova.
					if (i >= 4 && i < 19 && i % 3 == 0)
						Vfx.gather(l, b.method_73189().method_1031(0, 2, 0), S, 4.0, 14);
				})
				.hit((b, l, t, i) -> {
					BossFx.shockwave(l, b, b.method_73189(), 8.0, 12.0F, 1.0);
					Vfx.explosion(l, b.method_73189().method_1031(0, 2, 0), S, 3.5);
					Vfx.flash(l, b.method_73189(), 24, 0xFFFFFF, 0.55f);
					BossFx.effect(l, b, b.method_73189(), 14, new class_1293(class_1294.field_5919, 60, 0));
					BossFx.effect(l, b, b.method_73189(), 14, new class_1293(class_1294.field_5909, 200, 0));
					BossFx.burst(l, b.method_73189().method_1031(0, 2, 0), class_2398.field_11207, 200, 1, 0.5);
				}));
	}

	/**
	 * Set on the first gravity hit and cleared on detonation; null means no active well, which
	 * stops the pull ticks.
	 */
	private @Nullable class_243 well;
	/**
	 * Written by the lance start callback and read by its ticks; the hit callback does not read
	 * it.
	 */
	private @Nullable class_243 lanceDir;

	@Override protected double phaseSeconds() { return 3.0; }

	@Override
	protected void onPhaseChange(class_3218 l, int phase) {
		// Minion count grows with phase: 2 + phase, so phase 1 summons three.
		BossFx.summonMinions(l, this, RealmMobs.type("starling"), 2 + phase, 6, null, m -> {});
		// From phase 2 on both bar flags are set to true; the final death tick sets the
		// method_5406 flag back to false.
		if (phase >= 2) { bar.method_5406(true); bar.method_5411(true); }
		BossFx.burst(l, method_73189().method_1031(0, 2, 0), class_2398.field_11207, 150, 1.5, 0.3);
		Vfx.ring(l, method_73189(), S.glow(), 14, 24);
		Vfx.screen(l, method_73189(), 40, 0.6, 14, S.glow(), 0.3f);
	}

	@Override protected boolean hovers() { return true; }
	@Override protected double preferredDistance() { return 6; }
	@Override protected double hoverHeight() { return 2; }

	@Override
	protected void method_5958(class_3218 l) {
		// The superclass update runs before any of the effects below.
		super.method_5958(l);
		// Ambient motes and embers.
		if (method_5805() && field_6012 % 5 == 0) {
			// Embers need field_6012 % 15 == 0 inside the % 5 check; every multiple of 15 is a
			// multiple of 5, so they fire on every third mote tick, switching to the VOID palette
			// once phase() reaches 2.
			l.method_65096(class_2398.field_11207, method_23317(), method_23318() + 1.5, method_23321(), 1, 0.6, 1.0, 0.6, 0.01);
			if (field_6012 % 15 == 0) Vfx.embers(l, method_73189().method_1031(0, 2, 0), phase() >= 2 ? Vfx.Palette.VOID.glow() : S.core(), 4, 1.2);
		}
		// Phase two: a periodic falling star near the target.
		if (phase() >= 2 && method_5805() && field_6012 % 70 == 0 && method_5968() != null && !busy()) {
			// Reached only in phase 2 or later, while method_5805() holds, every 70 ticks, with a
			// non-null method_5968() and busy() false; the bolt starts 22 above at and at -1.2 per
			// step needs about 18.3 steps, under its life of 40.
			class_243 at = BossFx.around(l, this, method_5968().method_73189(), 0, 5);
			BossBolt.shoot(l, this, BossBolt.Style.STAR,
							at.method_1031(0, 22, 0), new class_243(0, -1.2, 0), 9.0F)
					.aoe(2.2).life(40);
		}
	}

	@Override
	protected void onIntroTick(class_3218 l, int n) {
		// Intro ticks above 60 play the descent each tick, tick 60 plays the landing burst once,
		// and ticks below 60 add nothing here.
		if (n > 60) {
			// He descends through the stars.
			l.method_65096(class_2398.field_11207, method_23317(), method_23318() + 2, method_23321(), 12, 0.4, 2.0, 0.4, 0.05);
			Vfx.trail(l, method_73189().method_1031(0, 2, 0), S, 2.2);
		} else if (n == 60) {
			BossFx.shockwave(l, this, method_73189(), 6.0, 6, 1.5);
			Vfx.explosion(l, method_73189().method_1031(0, 1, 0), S, 3.5);
			Vfx.flash(l, method_73189(), 40, 0xFFFFFF, 0.4f);
			BossFx.burst(l, method_73189(), class_2398.field_11248, 150, 1, 0.3);
		}
	}

	@Override public int introTicks() { return 80; }

	@Override
	protected void onDeathTick(class_3218 l, int i) {
		// The particle height rises with i, from 1.0 at tick 0 to 3.38 at tick 119.
		if (i % 2 == 0) l.method_65096(class_2398.field_11207, method_23317(), method_23318() + 1 + i * 0.02,
				method_23321(), 6, 0.6, 1.2, 0.6, 0.06);
		if (i > 60 && i % 3 == 0) l.method_65096(class_2398.field_11248, method_23317(), method_23318() + 2,
				method_23321(), 10, 0.5, 1.0, 0.5, 0.1);
		// Every sixth tick the pillar grows: tick 0 gives 4 and 0.6, tick 114 gives 13.12 and
		// about 1.28.
		if (i % 6 == 0) Vfx.pillar(l, method_73189(), S, 4 + i * 0.08, 0.6 + i * 0.006);
		// deathTicks() is 120, so this runs once at tick 119 and clears the flag raised in
		// onPhaseChange.
		if (i == deathTicks() - 1) bar.method_5406(false);
	}

	@Override public int deathTicks() { return 120; }

	@Override protected float[] phaseThresholds() { return new float[]{0.66f, 0.33f}; }

	@Override protected class_3414 roarSound() { return SOUNDS.roar(); }
	@Override protected class_3414 method_5994() { return SOUNDS.ambient(); }
	@Override protected class_3414 method_6011(class_1282 s) {
		return SOUNDS.hurt();
	}
	@Override protected class_3414 method_6002() { return SOUNDS.death(); }

	// --- Additional star moves --------------------------------------------------------------

	private final List<class_243> stars = new ArrayList<>();
	/**
	 * Set at comet_dive tick 18 and read on ticks 19 to 27; it is not cleared, but each cast
	 * overwrites it at tick 18 before any read.
	 */
	private @Nullable class_243 diveAt;

	/**
	 * Appends seven actions to a; constellation, comet_dive and the scheduled tasks of judgment
	 * share state with this object through stars, diveAt and b.schedule.
	 */
	private void defineExtra(List<BossAction> a) {
		// Meteor Lance: a single star-spear thrown at the target's eyes.
		a.add(BossAction.of("meteor_lance", 2.2, 1.2)
				.range(4, 30).cooldown(120).weight(11)
				.tick((b, l, t, i) -> {
					// Ticks 9, 12, 15, 18 and 21 gather at height 3.2, the same offset the bolt
					// later leaves from.
					if (i >= 8 && i < 24 && i % 3 == 0)
						Vfx.gather(l, b.method_73189().method_1031(0, 3.2, 0), S, 3.0, 10);
				})
				.hit((b, l, t, i) -> {
					// Without a target no bolt is fired, though the charge ticks have already
					// played.
					if (t == null) return;
					class_243 from = b.method_73189().method_1031(0, 3.2, 0);
					Vfx.flare(l, from, S.core(), 3.0, 6);
					// Velocity is the from-to-method_33571 offset run through method_1029 and
					// scaled by 1.4; damage comes from b.dmg(14).
					BossBolt.shoot(l, b, BossBolt.Style.STAR, from, t.method_33571()
									.method_1020(from).method_1029().method_1021(1.4), b.dmg(14))
							.aoe(3.0);
				}));

		// Halo Blades: two homing blades launched from either side.
		a.add(BossAction.of("halo_blades", 2.4, 0.8, 1.2, 1.6, 2.0)
				.range(0, 26).cooldown(160).weight(10)
				.hit((b, l, t, i) -> {
					// side takes only -1 and 1, so exactly two mirrored blades: spawned 70 degrees
					// off method_36454 on each side and launched 50 degrees off it.
					for (int side = -1; side <= 1; side += 2) {
						class_243 from = b.method_73189().method_1031(0, 3.8, 0)
								.method_1019(class_243.method_1030(0.0F, b.method_36454() + side * 70).method_1021(1.2));
						BossBolt.shoot(l, b, BossBolt.Style.STAR, from,
										new class_243(0, 0.3, 0).method_1019(class_243.method_1030(0.0F, b.method_36454() + side * 50).method_1021(0.4)),
										b.dmg(6))
								.homing(t, 0.08).life(90);
					}
					Vfx.ring(l, b.method_73189().method_1031(0, 3.8, 0), S.glow(), 1.8, 6);
					Vfx.flare(l, b.method_73189().method_1031(0, 3.8, 0), S.core(), 1.8, 5);
				}));

		// Constellation: five stars appear, then the lines between them strike.
		a.add(BossAction.of("constellation", 3.0, 1.0, 2.5)
				.range(0, 24).cooldown(260).weight(9)
				.hit((b, l, t, i) -> {
					// Clearing first keeps a repeat cast from adding to the stars of the last one.
					if (i == 0) {
						stars.clear();
						class_243 center = t != null ? t.method_73189() : b.method_73189();
						for (int k = 0; k < 5; k++) {
							// Stars sit 72 degrees apart plus 0.4 times the method_43058 value; k
							// = 1 gives about 1.257 radians before that offset.
							double ang = k * Math.PI * 2 / 5 + b.method_59922().method_43058() * 0.4;
							class_243 at = BossFx.ground(l, center.field_1352 + Math.cos(ang) * 6, center.field_1351,
									center.field_1350 + Math.sin(ang) * 6);
							// When BossFx.ground returns null the centre is used, so the list
							// always holds five points.
							stars.add(at != null ? at : center);
						}
						// ti steps 0, 3, … 27, scheduling ten flare tasks; each reads stars when
						// it runs.
						for (int ti = 0; ti < 30; ti += 3) b.schedule(ti, () -> {
							for (class_243 s : stars) {
								l.method_65096(class_2398.field_11207, s.field_1352, s.field_1351 + 0.4, s.field_1350, 3, 0.2, 0.2, 0.2, 0.01);
								Vfx.flare(l, s.method_1031(0, 0.8, 0), S.core(), 1.4, 5);
							}
						});
					} else {
						// Draw the pentagram lines; anyone close to a line is hit.
						for (int k = 0; k < stars.size(); k++) {
							class_243 from = stars.get(k).method_1031(0, 0.8, 0);
							// Joining star k to star (k + 2) % 5 gives 0-2, 1-3, 2-4, 3-0 and 4-1:
							// five lines tracing a pentagram, each star used twice.
							class_243 c = stars.get((k + 2) % stars.size()).method_1031(0, 0.8, 0);
							BossFx.line(l, from, c, class_2398.field_11207, 0.4);
							class_243 d = c.method_1020(from);
							double len = d.method_1033();
							class_243 dir = d.method_1029();
							// The search sphere sits at the line's midpoint with radius len / 2 +
							// 1.5, covering the whole segment plus margin; a chord of about 11.4
							// gives a radius near 7.2.
							for (class_1309 e : BossFx.victims(l, b, from.method_1019(d.method_1021(0.5)), len / 2 + 1.5)) {
								class_243 p = e.method_73189().method_1031(0, 0.8, 0);
								// The projection onto dir is clamped to 0..len to find the nearest
								// point on the segment, and a distance under 1.3 deals damage; the
								// check runs once per line, so someone near two lines is hit
								// twice.
								double along = Math.max(0, Math.min(len, p.method_1020(from).method_1026(dir)));
								if (p.method_1022(from.method_1019(dir.method_1021(along))) < 1.3)
									e.method_64397(l, b.method_48923().method_48815(b, b), b.dmg(12));
							}
						}
						for (class_243 s : stars) Vfx.impact(l, s, S, 1.0);
					}
				}));

		// Wing Buffet: a short cone blow that knocks back.
		a.add(BossAction.of("wing_buffet", 2.0, 1.0)
				.range(0, 10).cooldown(120).weight(10)
				.hit((b, l, t, i) -> {
					BossFx.cone(l, b, 10, 70, e -> {
						e.method_64397(l, b.method_48923().method_48812(b), b.dmg(8));
						// The middle component is zeroed before method_1029, and method_5762 then
						// scales the first and third by 3 and uses a fixed 0.6 for the middle.
						class_243 away = new class_243(e.method_23317() - b.method_23317(), 0, e.method_23321() - b.method_23321()).method_1029();
						e.method_5762(away.field_1352 * 3, 0.6, away.field_1350 * 3);
						e.field_6037 = true;
					});
					// f lies 4 along the method_1030 vector of method_36454 and 1.5 up; the
					// particles and smoke are centred there.
					class_243 f = b.method_73189().method_1019(class_243.method_1030(0.0F, b.method_36454()).method_1021(4)).method_1031(0, 1.5, 0);
					l.method_65096(class_2398.field_11204, f.field_1352, f.field_1351, f.field_1350, 60, 2.5, 1.0, 2.5, 0.1);
					Vfx.swing(l, b.method_73189(), b.method_36454(), S, 7);
					Vfx.smoke(l, f, 0xE8E8F8, 10, 2.5, 2.2);
					Vfx.shake(l, b.method_73189(), 20, 0.5, 8);
				}));

		// Supernova (phase 2): charge, collapse inward, then erupt — safety only outside.
		a.add(BossAction.of("supernova", 4.0, 2.8)
				.range(0, 18).cooldown(420).weight(12).phase(2).anyTarget()
				.tick((b, l, t, i) -> {
					// The charge runs while i < 56: on even ticks the ring radius falls from 10 to
					// 1.36 at tick 54 and the gather radius from 11 to 2.36, while every tenth
					// tick the outer ring falls from 14 to 4 and the flare grows from 1.0 to 4.0
					// at tick 50.
					if (i < 56) {
						if (i % 2 == 0) {
							BossFx.ring(l, b.method_73189().method_1031(0, 2, 0), 10 - i * 0.16, 24, class_2398.field_11207, 1);
							Vfx.gather(l, b.method_73189().method_1031(0, 2, 0), S, 11 - i * 0.16, 16);
						}
						if (i % 10 == 0) {
							Vfx.ring(l, b.method_73189(), S.glow(), 14 - i * 0.2, 12);
							Vfx.flare(l, b.method_73189().method_1031(0, 2, 0), S.core(), 1.0 + i * 0.06, 12);
						}
					}
					// The shake is started once, at tick 20.
					if (i == 20) Vfx.shake(l, b.method_73189(), 40, 0.3, 36);
				})
				.hit((b, l, t, i) -> {
					// phase(2) on this action gates it to the second phase; damage goes through
					// b.dmg(22).
					BossFx.shockwave(l, b, b.method_73189(), 15.0, b.dmg(22), 2.6);
					Vfx.explosion(l, b.method_73189().method_1031(0, 2, 0), S, 8);
					Vfx.explosion(l, b.method_73189().method_1031(0, 2, 0), Vfx.Palette.VOID, 5);
					Vfx.pillar(l, b.method_73189(), S, 30, 3.5);
					Vfx.screen(l, b.method_73189(), 64, 2.0, 30, 0xFFFFFF, 0.8f);
					BossFx.effect(l, b, b.method_73189(), 20, new class_1293(class_1294.field_5919, 60, 0));
					BossFx.burst(l, b.method_73189().method_1031(0, 2, 0), class_2398.field_11248, 300, 1.0, 0.6);
				}));

		// Comet Dive: rise to height, lock on, and crash down where they stood.
		a.add(BossAction.of("comet_dive", 2.4, 1.4)
				.range(4, 24).cooldown(200).weight(10).lockFacing()
				.tick((b, l, t, i) -> {
					// Ticks 6 to 17 call method_18800 with 0.8 in the middle component, twelve
					// ticks of rise.
					if (i >= 6 && i < 18) {
						b.method_18800(0, 0.8, 0);
						if (i % 2 == 0) Vfx.trail(l, b.method_73189().method_1031(0, 1, 0), S, 1.0);
					}
					// The landing point is locked once at tick 18 and not updated, so a target
					// that moves afterwards is missed.
					if (i == 18) diveAt = t != null ? t.method_73189() : b.method_73189();
					if (i > 18 && i < 28 && diveAt != null) {
						// Velocity is set each tick to 0.35 of the remaining offset; if each step
						// applies in full the gap shrinks by 0.65 per tick, so after nine ticks a
						// 20-block gap is about 0.4.
						b.method_18799(diveAt.method_1020(b.method_73189()).method_1021(0.35));
						l.method_65096(class_2398.field_11207, b.method_23317(), b.method_23318() + 1, b.method_23321(), 6, 0.3, 0.8, 0.3, 0.05);
						Vfx.trail(l, b.method_73189().method_1031(0, 1.5, 0), S, 1.8);
						// The warning marker is placed once, on the first dive tick.
						if (i == 19) Vfx.warn(l, diveAt, S, 5, 9);
					}
				})
				.hit((b, l, t, i) -> {
					// The impact is centred on where b ended, not on diveAt.
					BossFx.shockwave(l, b, b.method_73189(), 6.0, b.dmg(18), 1.8);
					Vfx.explosion(l, b.method_73189().method_1031(0, 0.5, 0), S, 3.2);
					BossFx.burst(l, b.method_73189(), class_2398.field_11248, 80, 1, 0.3);
				}));

		// Judgment: mark the target; a pillar strikes where it stands three seconds later.
		a.add(BossAction.of("judgment", 2.5, 1.2)
				.range(0, 30).cooldown(260).weight(9)
				.hit((b, l, t, i) -> {
					// With no target nothing is marked or scheduled.
					if (t == null) return;
					t.method_37222(new class_1293(class_1294.field_5912, 60, 0), b);
					// Twenty tasks at ticks 0, 3, … 57; warnings appear at 0, 12, 24, 36 and 48
					// with sizes 2.6, 2.36, 2.12, 1.88 and 1.64.
					for (int ti = 0; ti < 60; ti += 3) {
						final int tt = ti;
						b.schedule(ti, () -> {
							// t.method_73189() is evaluated inside the task when it runs, so each
							// ring is drawn wherever t is at that moment.
							BossFx.ring(l, t.method_73189().method_1031(0, 0.2, 0), 2.4, 20, class_2398.field_29642, 1);
							if (tt % 12 == 0) Vfx.warn(l, t.method_73189(), S, 2.6 - tt * 0.02, 12);
						});
					}
					// The strike also reads t's position when it runs at tick 60, not where t
					// stood when marked.
					b.schedule(60, () -> {
						class_243 at = t.method_73189();
						BossFx.pillar(l, at, 20, class_2398.field_11207, 3);
						Vfx.pillar(l, at, S, 26, 2.2);
						Vfx.explosion(l, at.method_1031(0, 0.5, 0), S, 2.2);
						BossFx.hurt(l, b, at, 2.5, 20, null);
					});
				}));
	}
}
