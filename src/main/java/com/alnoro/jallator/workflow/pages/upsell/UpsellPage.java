package com.alnoro.jallator.workflow.pages.upsell;

/**
 * The MC home pages and upsell pages an MC activity can show; tracking names its screens and
 * clicks by them.
 */
public enum UpsellPage {
    Baseline,
    McMug,
    McPT,
    McBook,
    McCanvas,
    McCanvasDeluxe,
    McBlanket,
    McBlanketFG,
    McInk,
    McCard,
    McCardChristmas,
    McCardFatherDay,
    McGiftCard,
    McGiftCardNewYear,
    McDreamy,
    McDreamyUK,
    McMask,
    McPopSocket,
    McMagnet,
    McNotebook,
    McDynamic,
    McPOToday,
    McPOTomorrow,
    McPOWithoutHomeBanner,
    McMenuOthersPCU
}
