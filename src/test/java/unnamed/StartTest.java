package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsAndReachesMenu() throws Exception {
		ResourceManager rm = Emulator.start();
		Object screen = Emulator.get(rm, "current");
		System.out.println("screen " + screen + " w=" + rm.getWidth() + " h=" + rm.getHeight());
		Emulator.run(rm, 3000);
		System.out.println("state " + Emulator.getInt(screen, "state"));
	}
}
