/*
 * Singleton EventArgs for events without data; the private constructor makes getInstance the only
 * source.
 */
package calrinor.event;

public class EmptyArgs implements EventArgs {

		private static final EmptyArgs instance = new EmptyArgs();
		
		private EmptyArgs() {
		}
		
		public static EmptyArgs getInstance() {
			
			return instance;
			
		}
		
}
