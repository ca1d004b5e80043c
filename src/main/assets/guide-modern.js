// Runs inside the live page with LiveSessionUi's config: links the app's stylesheet once and
// marks the page's root with the language, dark, large-text and reduced-motion settings.
var root = document.documentElement;
root.lang = config.french ? 'fr' : 'ar';
root.dir = config.french ? 'ltr' : 'rtl';
root.classList.toggle('rafiq-dark', !!config.dark);
root.classList.toggle('rafiq-large', !!config.large);
root.classList.toggle('rafiq-reduced', !!config.reduced);
if (!document.getElementById('rafiq-modern-style')) {
    var link = document.createElement('link');
    link.id = 'rafiq-modern-style';
    link.rel = 'stylesheet';
    link.href = config.styleUrl;
    document.head.appendChild(link);
}
