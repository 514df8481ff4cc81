part p=${param.p} uri=${requestScope['javax.servlet.include.request_uri']}
