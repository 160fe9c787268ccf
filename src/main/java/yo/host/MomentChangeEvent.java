/*
 * Event named wigetMomentChange that carries a location id and the moment shown for it.
 */
package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

public class MomentChangeEvent extends Event {
	public String locationId;
	public Moment moment;
	
	public MomentChangeEvent(String locationId, Moment moment) {
		super("wigetMomentChange");
		this.locationId = locationId;
		this.moment = moment;
	}

}
