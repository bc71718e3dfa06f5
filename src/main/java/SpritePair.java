/**
 * Keeps one Unit and an optional second one: linkPartner moves the second to the first's position,
 * and resetTimers hides both, sets their timers to -1 and deactivates the second.
 */
public final class SpritePair {
   private Unit pendingPartner;
   public Unit partner;

   public SpritePair(GameSession session, Unit partner) {
      this.partner = partner;
   }

   public final void resetTimers() {
      this.partner.hidden = true;
      this.partner.timer = -1L;
      if (this.pendingPartner != null) {
         this.pendingPartner.hidden = true;
         this.pendingPartner.active = false;
         this.pendingPartner.timer = -1L;
      }

   }

   public final void linkPartner(Unit pendingPartner) {
      this.pendingPartner = pendingPartner;
      this.pendingPartner.x = this.partner.x;
      this.pendingPartner.y = this.partner.y;
   }
}
