/*
 * Estimates the Moon's phase at an instant from a short series of periodic terms, then classifies
 * it. at() computes the Sun–Moon elongation in degrees, corrects it and passes it to the private
 * constructor. The constructor normalises the angle and derives the lit fraction, the direction
 * and one of eight stages.
 */
package info.syvolix.home;

final class LunarPhase {
	enum Stage {
		NEW, WAXING_CRESCENT, FIRST_QUARTER, WAXING_GIBBOUS, FULL,
		WANING_GIBBOUS, LAST_QUARTER, WANING_CRESCENT
	}

	final double illuminated;
	final boolean waxing;
	final Stage stage;

	private LunarPhase(double angle) {
		// The double modulo maps any angle, including a negative one, into [0, 360). For example,
		// -30 gives 330.
		angle = ((angle % 360) + 360) % 360;
		waxing = angle < 180;
		// The lit fraction is 0 at 0°, 0.5 at 90° and 1 at 180°.
		illuminated = (1 - Math.cos(Math.toRadians(angle))) / 2;
		// NEW and FULL each span 12° centred on 0° and 180°, and the two quarters do the same
		// around 90° and 270°. The other four stages take the 78° gaps between them.
		if (angle < 6 || angle >= 354) stage = Stage.NEW;
		else if (angle < 84) stage = Stage.WAXING_CRESCENT;
		else if (angle < 96) stage = Stage.FIRST_QUARTER;
		else if (angle < 174) stage = Stage.WAXING_GIBBOUS;
		else if (angle < 186) stage = Stage.FULL;
		else if (angle < 264) stage = Stage.WANING_GIBBOUS;
		else if (angle < 276) stage = Stage.LAST_QUARTER;
		else stage = Stage.WANING_CRESCENT;
	}

	static LunarPhase at(long epochMillis) {
		// days since the J2000.0 epoch
		double days = epochMillis / 86400000d - 10957.5;
		// The mean elongation and both anomalies grow linearly with days. Values outside 0–360 are
		// left for the constructor to wrap.
		double elongation = 297.85019 + 12.19074912 * days;
		double moonAnomaly = 134.9634 + 13.06499295 * days;
		double sunAnomaly = 357.52911 + .98560028 * days;
		double doubleElongation = 2 * elongation;
		double evection = 1.274 * sinDeg(doubleElongation - moonAnomaly);
		double variation = .658 * sinDeg(doubleElongation);
		double annual = .186 * sinDeg(sunAnomaly);
		double reduction = .114 * sinDeg(2 * (93.2721 + 13.22935024 * days));
		double moonCorrection = 6.289 * sinDeg(moonAnomaly) + evection + variation
				+ .214 * sinDeg(2 * moonAnomaly) - annual - reduction;
		double sunCorrection = 1.915 * sinDeg(sunAnomaly) + .02 * sinDeg(2 * sunAnomaly);
		// Adds the Moon's correction and subtracts the Sun's to give the true elongation.
		return new LunarPhase(elongation + moonCorrection - sunCorrection);
	}

	private static double sinDeg(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}
}
