/*
 * Event arguments carrying one SystemMessage, so handlers can reach its destination and response
 * part.
 */
package calrinor.event;

public class SystemMessageEventArgs implements EventArgs {
    
    private SystemMessage message = null;
    
    public SystemMessageEventArgs(SystemMessage message) {
        
        this.message = message;
        
    }
    
    public SystemMessage getMessage() {
        
        return message;
        
    }

}
