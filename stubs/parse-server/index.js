// Stand-in for the hosted Parse service the app was written for, which is gone: the served
// npm package parse-server on the local PostgreSQL, set up with the classic Parse behaviour
// the app relies on (users visible to other users, e-mail countable, password-reset mails).
// Mail is not rebuilt: each mail is written to this server's output instead of being sent.
const express = require('express');
const { ParseServer } = require('parse-server');

const port = 1337;
const serverURL = `http://127.0.0.1:${port}/parse`;

const mailStandIn = {
  sendMail({ to, subject, text }) {
    console.log(`MAIL to ${to}: ${subject}\n${text}`);
  },
  sendPasswordResetEmail({ link, appName, user }) {
    console.log(`MAIL to ${user.get('email')}: ${appName} password reset: ${link}`);
  },
  sendVerificationEmail({ link, appName, user }) {
    console.log(`MAIL to ${user.get('email')}: ${appName} e-mail verification: ${link}`);
  },
};

const server = new ParseServer({
  // The keys are the ones in src/main/res/values/strings.xml.
  appId: 'velroria',
  clientKey: 'velroria-client',
  masterKey: process.env.PARSE_MASTER_KEY || 'velroria-master',
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://velroria:velroria@127.0.0.1:5432/velroria',
  serverURL,
  publicServerURL: serverURL,
  appName: 'VelroRia',
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  emailAdapter: mailStandIn,
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`Parse server on ${serverURL}`));
});
